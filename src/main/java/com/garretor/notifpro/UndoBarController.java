/*
 * showUndoBar stores the message and token, shows the bar and schedules mHideRunnable.
 * hideUndoBar, reached from that runnable, the undo button or the constructor, hides the bar and
 * clears both fields. The owning activity saves and restores the message and token across a
 * recreate. A restore that has a message shows the bar again at once and restarts the full hide
 * delay.
 */
package com.garretor.notifpro;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * The bar that offers to undo a swipe in History. It hides itself after
 * R.integer.undobar_hide_delay milliseconds; its button hands the token back to the listener.
 */
public class UndoBarController {
	private View mBarView;
	private TextView mMessageView;
	private UndoListener mUndoListener;
	private CharSequence mUndoMessage;
	private Parcelable mUndoToken;

	public interface UndoListener {
		void onUndo(Parcelable token);
	}

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar();
		}
	};

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		mBarView = undoBarView;
		mUndoListener = undoListener;
		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The token is read before hideUndoBar, which sets the field to null.
				Parcelable token = mUndoToken;
				hideUndoBar();
				mUndoListener.onUndo(token);
			}
		});
		// Starts hidden with no message, so a save before any swipe stores nulls and the restore
		// shows nothing.
		hideUndoBar();
	}

	/**
	 * Shows the bar with the message; unless immediate, it fades in.
	 */
	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
		mUndoMessage = message;
		mUndoToken = undoToken;
		mMessageView.setText(message);
		mBarView.setVisibility(View.VISIBLE);
		if (!immediate) {
			mBarView.startAnimation(AnimationUtils.loadAnimation(mBarView.getContext(), R.anim.fadein));
		}
		// A pending hide is cancelled first, so a second swipe restarts the delay instead of the
		// earlier hide cutting it short.
		mBarView.removeCallbacks(mHideRunnable);
		mBarView.postDelayed(mHideRunnable,
				mBarView.getResources().getInteger(R.integer.undobar_hide_delay));
	}

	private void hideUndoBar() {
		mBarView.removeCallbacks(mHideRunnable);
		mBarView.setVisibility(View.GONE);
		mUndoMessage = null;
		mUndoToken = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putCharSequence("undo_message", mUndoMessage);
		outState.putParcelable("undo_token", mUndoToken);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// A null message means the bar was hidden when its state was saved.
		if (savedInstanceState != null && savedInstanceState.getCharSequence("undo_message") != null) {
			showUndoBar(true, savedInstanceState.getCharSequence("undo_message"),
					savedInstanceState.getParcelable("undo_token"));
		}
	}
}
