/*
 * Follows one touch gesture over the list's children. ACTION_DOWN finds the child under the finger
 * and records the raw start point. ACTION_MOVE turns the gesture into a swipe once it passes the
 * slop and is mostly horizontal, and ACTION_UP either slides the item out or puts it back. The
 * callback's onStart may call cancel() during the call, which clears mSwiping and aborts the swipe
 * before the list is told to drop its own handling. mPaused, set by the scroll listener, keeps
 * gestures from acting while the list scrolls by touch, and onDismiss is only called once the
 * slide-out animation ends.
 */
package com.obvelin.facesin.faces;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Lets the user swipe an item of a list or grid sideways to dismiss it. Set it as the list's touch
 * listener, and its makeScrollListener() as the scroll listener. The refresh layout is disabled
 * while a swipe is under way.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {

		/**
		 * Called when a swipe passes the start threshold; call swipe.cancel() to refuse it.
		 */
		void onStart(View v, SwipeDismissListViewTouchListener swipe);

		/**
		 * Called after the item at the given position slid out; the callee removes it.
		 */
		void onDismiss(AbsListView listView, int[] reverseSortedPositions);
	}

	private final SwipeRefreshLayout mRefreshLayout;
	private final AbsListView mListView;
	private final OnDismissCallback mCallback;
	/**
	 * Distance in pixels the finger must travel sideways before a move can count as a swipe.
	 */
	private final int mSlop;
	/**
	 * Length of the slide-out and slide-back animations in milliseconds, taken from the platform's
	 * short animation time.
	 */
	private final long mAnimationTime;

	private float mDownX;
	private float mDownY;
	/**
	 * Child under the finger at ACTION_DOWN, or null when the touch started outside every child;
	 * moves and ACTION_UP act on it.
	 */
	private View mDownView;
	/**
	 * True from the moment a move passes the threshold until the gesture ends or cancel() runs.
	 */
	private boolean mSwiping;
	private boolean mPaused;

	public SwipeDismissListViewTouchListener(SwipeRefreshLayout refreshLayout, AbsListView listView, OnDismissCallback callback) {
		mRefreshLayout = refreshLayout;
		mListView = listView;
		mCallback = callback;
		mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * Stops the swipe that is starting, putting its item back.
	 */
	public void cancel() {
		if (mDownView != null) {
			// Animates the item back to its place and full opacity; the null listener replaces any
			// listener left on the view's animator, so no dismiss callback runs for this
			// slide-back.
			mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
		}
		mDownView = null;
		mSwiping = false;
		// Turns pull-to-refresh back on, since it stays off while a swipe is under way.
		mRefreshLayout.setEnabled(true);
	}

	/**
	 * Swipes are ignored while the list is being scrolled.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swiping; a fling or the idle state lets
				// swipes start again.
				mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mPaused) {
					return false;
				}
				// The last child whose hit rectangle contains the point wins; X and Y are relative
				// to the list, like the children's hit rectangles.
				mDownView = null;
				Rect rect = new Rect();
				for (int i = 0; i < mListView.getChildCount(); i++) {
					View child = mListView.getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) event.getX(), (int) event.getY())) {
						mDownView = child;
					}
				}
				// Start point in screen coordinates, which later moves are measured against;
				// returning false lets the list still handle the press and scrolling.
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				return false;

			case MotionEvent.ACTION_MOVE:
				if (mDownView == null || mPaused) {
					return false;
				}
				float deltaX = event.getRawX() - mDownX;
				// Starts a swipe when sideways travel exceeds the slop and vertical travel is
				// under half of it; e.g. with a slop of 16, dx 40 and dy 15 starts one, while dy
				// 25 does not.
				if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(event.getRawY() - mDownY) < Math.abs(deltaX) / 2) {
					mSwiping = true;
					mRefreshLayout.setEnabled(false);
					mCallback.onStart(mDownView, this);
					// onStart may have called cancel(), which resets mSwiping; the gesture is then
					// left to the list.
					if (!mSwiping) {
						return false;
					}
					// The list's own press and scroll handling stop here.
					mListView.requestDisallowInterceptTouchEvent(true);
					// The copy is recycled after use because MotionEvent.obtain() draws from a
					// shared pool.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					// Fades with distance: at a quarter of the width alpha is 0.75, and past the
					// full width it stays at 0.
					mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:
				// Dismisses only when the finger ends more than half the item's width from the
				// start, e.g. over 200 px for a 400 px item; otherwise cancel() slides it back.
				if (mSwiping && Math.abs(event.getRawX() - mDownX) > mDownView.getWidth() / 2) {
					// The direction follows the sign of the total travel.
					dismiss(mDownView, event.getRawX() > mDownX);
					mDownView = null;
					mSwiping = false;
					mRefreshLayout.setEnabled(true);
					return true;
				}
				cancel();
				return false;

			case MotionEvent.ACTION_CANCEL:
				cancel();
				return false;
		}
		return false;
	}

	private void dismiss(final View view, boolean toRight) {
		// The position is read before the animation starts and later handed to onDismiss as a
		// one-element array.
		final int position = mListView.getPositionForView(view);
		view.animate().translationX(toRight ? view.getWidth() : -view.getWidth()).alpha(0).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Drops the listener so a later animation on this view does not call
						// onDismiss again.
						view.animate().setListener(null);
						mCallback.onDismiss(mListView, new int[] { position });
						// The view is recycled for another item once the adapter changes.
						view.setTranslationX(0);
						view.setAlpha(1);
					}
				});
	}
}
