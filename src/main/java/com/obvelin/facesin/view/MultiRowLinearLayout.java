/*
 * A vertical LinearLayout that wraps added children into horizontal rows. addViews measures each
 * child at its natural size and adds its width to a running total; when the total reaches the
 * usable width, a new row begins with that child. If the layout has no width yet, addViews tries
 * again every 100 ms until it does. removeAllViews resets the total and adds a fresh empty row, so
 * there is always a current row to add to.
 */
package com.obvelin.facesin.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MultiRowLinearLayout extends LinearLayout {

	private int maxWidth;
	/**
	 * This is the row that receives new children, and it is always a child of this layout.
	 */
	private LinearLayout mCurrentRow;
	/**
	 * The sum of the measured widths of the children in the current row.
	 */
	private int mAcumulatedWidth;
	private Handler mHandler;
	private Context mContext;

	public MultiRowLinearLayout(Context context) {
		super(context);
		init(context);
	}
	
	public MultiRowLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		
		mCurrentRow = createRow(context);
		// The handler is bound to the thread that constructs the view, and it runs the delayed
		// retries of addViews.
		mHandler = new Handler();
		
		addView(mCurrentRow);
		
		mContext = context;
	}
	
	private LinearLayout createRow(Context context){
		LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams paramRow = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(paramRow);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
	}
	
	@Override
	public void removeAllViews() {
		// The width total is reset together with the rows; otherwise the first new row would start
		// out counted as full.
		mAcumulatedWidth = 0;
		super.removeAllViews();
		
		mCurrentRow = createRow(mContext);
		addView(mCurrentRow);
	}
	
	/**
	 * Adds the views to the current row, starting a new row when the
	 * accumulated width reaches the available width. While this layout
	 * has no width yet, the call is retried after a short delay.
	 */
	public void addViews(final View... views){
		if (views == null){
			return;
		}
		// A zero width means the layout has not been laid out yet, so all the views are re-posted
		// as one batch.
		if (getWidth() < 1){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					addViews(views);
				}
			}, 100);
			return;
		}
		for (View v : views) {
			if (v == null){
				continue;
			}
			// A measure spec of 0 is UNSPECIFIED, so the child reports its natural width without
			// any limit.
			this.measure(0, 0);
			maxWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
			v.measure(0, 0);
			mAcumulatedWidth += v.getMeasuredWidth();
			
			// For example, with maxWidth 300 and widths 120, 120 and 100: the totals are 120, 240,
			// then 340, so the third view opens a new row whose total is 100. An exact total of
			// 300 also opens a new row.
			if (mAcumulatedWidth >= maxWidth){
				mCurrentRow = createRow(mContext);
				mAcumulatedWidth = v.getMeasuredWidth();
				addView(mCurrentRow);
			}
			// A view wider than maxWidth always opens a new row, even when the current row is
			// still empty.
			mCurrentRow.addView(v);
		}
		
	}
}
