package com.obvelin.facesin.custom;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll step, and the end of a scroll, to a listener.
 */
public class MyScrollView extends ScrollView {

	public interface OnScrollChangedListener {

		void onScroll(int xDiff, int yDiff, int scrollX, int scrollY);

		/**
		 * Called once the position has stayed still for 100 ms.
		 */
		void onScrollFinished(int l, int t, ScrollView scrollView);
	}

	private OnScrollChangedListener mListener;

	private final Runnable mScrollFinished = new Runnable() {
		@Override
		public void run() {
			mListener.onScrollFinished(getScrollX(), getScrollY(), MyScrollView.this);
		}
	};

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			mListener.onScroll(l - oldl, t - oldt, l, t);
			removeCallbacks(mScrollFinished);
			postDelayed(mScrollFinished, 100);
		}
	}

	/**
	 * Scrolls to x, y over the given number of milliseconds.
	 */
	public void smoothScrollTo(int x, int y, int duration) {
		ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofInt("scrollX", x),
				PropertyValuesHolder.ofInt("scrollY", y)).setDuration(duration).start();
	}
}
