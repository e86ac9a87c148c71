/*
 * Drives a bar view holding a message and an undo button, together with the JSON and type of the
 * operation that can be undone. showUndoBar stores that data, makes the bar visible and posts a
 * hide after 5000 ms, which any later show or hide cancels. The undo button hides the bar and
 * passes the stored JSON and type to the UndoListener. Hiding clears the stored data, either at
 * once or when the fade-out ends, and -1 marks that no type is stored.
 */
package com.dorderex.timetable.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.dorderex.timetable.R;

public class UndoBarController {

	private View mBarView;
	private TextView mMessageView;
	private ViewPropertyAnimator mBarAnimator;
	private Handler mHideHandler = new Handler();
	private UndoListener mUndoListener;

	private CharSequence mUndoMessage;
	private String mUndoJson;
	private int mUndoType = -1;

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		mBarView = undoBarView;
		mBarAnimator = mBarView.animate();
		mUndoListener = undoListener;

		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);

		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fade-out clears the fields only when it ends, so onUndo still receives the
				// current JSON and type.
				hideUndoBar(false);
				mUndoListener.onUndo(mUndoJson, mUndoType);
			}
		});

		// Starts hidden, transparent and with empty undo state.
		hideUndoBar(true);
	}

	public void showUndoBar(boolean immediate, CharSequence message, String undoJson, int undoType) {
		mUndoJson = undoJson;
		mUndoType = undoType;
		mUndoMessage = message;
		mMessageView.setText(mUndoMessage);

		mHideHandler.removeCallbacks(mHideRunnable);
		// Restarting the timer gives each new message its own full 5 seconds.
		mHideHandler.postDelayed(mHideRunnable, 5000);

		mBarView.bringToFront();
		mBarView.setVisibility(View.VISIBLE);
		if (immediate) {
			mBarView.setAlpha(1);
		} else {
			// Clearing the listener before cancelling a running fade-out stops it from hiding the
			// bar and wiping the new undo data.
			mBarAnimator.setListener(null).cancel();
			mBarAnimator.alpha(1)
						.setDuration(
								mBarView.getResources().getInteger(
										android.R.integer.config_shortAnimTime))
						.setListener(null);
		}
	}

	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
					hideUndoBar(false);
				}
	};

	public void hideUndoBar(boolean immediate) {
		mHideHandler.removeCallbacks(mHideRunnable);
		if (immediate) {
			mBarView.setVisibility(View.GONE);
			mBarView.setAlpha(0);
			mUndoMessage = null;
			mUndoJson = null;
			mUndoType = -1;
		} else {
			mBarAnimator.setListener(null).cancel();
			mBarAnimator.alpha(0)
						.setDuration(
								mBarView.getResources().getInteger(
										android.R.integer.config_shortAnimTime))
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mBarView.setVisibility(View.GONE);
								mUndoMessage = null;
								mUndoJson = null;
								mUndoType = -1;
							}
						});
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mUndoMessage = savedInstanceState.getCharSequence("undo_message");
			mUndoJson = savedInstanceState.getString("undo_json");
			mUndoType = savedInstanceState.getInt("undo_type", -1);
			// The bar is shown again without animation if there is an undoable item or a message;
			// whatever saves this state must use the same keys.
			if (((mUndoJson != null) && (mUndoType != -1)) || !TextUtils.isEmpty(mUndoMessage)) {
				showUndoBar(true, mUndoMessage, mUndoJson, mUndoType);
			}
		}
	}

	/**
	 * Receives the JSON and type that were passed to showUndoBar.
	 */
	public static interface UndoListener {
		public void onUndo(String undoJson, int undoType);
	}
}
