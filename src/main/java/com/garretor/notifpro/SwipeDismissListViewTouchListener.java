/*
 * Tracks one touch at a time. ACTION_DOWN records the row under the finger, and moves past the
 * touch slop turn the gesture into a swipe that slides that row. UP or CANCEL slides the row back
 * and, only on an UP past half the row's width, reports its position to the callback. The listener
 * from makeScrollListener sets mPaused, which keeps ACTION_DOWN from choosing a row while the list
 * scrolls.
 */
package com.garretor.notifpro;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row be swiped sideways off a ListView. A row dragged past half its width is dismissed
 * through OnDismissCallback; a shorter drag puts it back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	private final int mSlop;
	private final ListView mListView;
	private final OnDismissCallback mCallback;
	private float mDownX;
	private int mDownPosition;
	private View mDownView;
	private boolean mSwiping;
	private boolean mPaused;

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		// This is the horizontal distance, scaled to the screen, that a finger must travel before
		// the gesture counts as a swipe.
		mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		mListView = listView;
		mCallback = callback;
	}

	/**
	 * No swipe starts while the list is being scrolled by touch.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Gives INVALID_POSITION when the touch falls outside every row.
			mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
			if (!mPaused && mDownPosition != ListView.INVALID_POSITION) {
				// getChildAt takes an index among the visible children, so the adapter position is
				// offset by the first visible one. For example, position 7 with 5 first visible is
				// child 2.
				mDownView = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
				mDownX = event.getRawX();
			}
			// Returning false lets the list still handle a tap or scroll that never becomes a
			// swipe.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mDownView == null) {
				return false;
			}
			float deltaX = event.getRawX() - mDownX;
			// For example, with a slop of 16 px a 10 px drag leaves the list in charge, while a 20
			// px drag starts the swipe.
			if (!mSwiping && Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				// The list stops its own press and scroll handling for this gesture.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
			}
			// Once swiping, the move is consumed, so the list does not also scroll under the row.
			return mSwiping;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDownView == null) {
				return false;
			}
			boolean swiped = mSwiping;
			// A CANCEL always puts the row back. For example, a 300 px row needs more than 150 px
			// of travel, in either direction, to go.
			boolean dismiss = swiped && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(event.getRawX() - mDownX) > mDownView.getWidth() / 2;
			// The row is reset before the callback, so the view returns to rest whatever the
			// callback does with the list.
			mDownView.setTranslationX(0);
			mDownView = null;
			mSwiping = false;
			if (dismiss) {
				// A single-element array, since one gesture dismisses one row.
				mCallback.onDismiss(mListView, new int[] { mDownPosition });
			}
			return swiped;
		}
		return false;
	}
}
