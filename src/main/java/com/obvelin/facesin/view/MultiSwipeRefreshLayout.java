/*
 * SwipeRefreshLayout starts a pull only when canChildScrollUp returns false; this override answers
 * for the listed children instead of the single direct child.
 */
package com.obvelin.facesin.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose pull starts a refresh only while one of the views set with
 * setSwipeableChildren is shown and scrolled to its top. With none set, only setRefreshing shows
 * the spinner.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

	private int[] mSwipeableIds = new int[0];

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		mSwipeableIds = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		for (int id : mSwipeableIds) {
			View v = findViewById(id);
			// Children are found anywhere below this layout, and a missing or hidden one is
			// skipped. The first shown child that cannot scroll upward (direction -1) allows the
			// pull.
			if (v != null && v.isShown() && !ViewCompat.canScrollVertically(v, -1)) {
				return false;
			}
		}
		return true;
	}
}
