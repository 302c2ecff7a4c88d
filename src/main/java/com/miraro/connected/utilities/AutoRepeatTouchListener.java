/*
 * Turns press-and-hold on a view, by touch or by a confirm key, into repeated clicks on the
 * wrapped OnClickListener. A press fires one click at once, marks the background pressed, and
 * schedules repeatRunnable on a main-looper Handler after initialDelay. The runnable then re-posts
 * itself every repeatInterval until a release clears pressedView and the handler queue. With the
 * defaults, holding for one second gives clicks at 0, 500, 600, 700, 800, 900 and 1000 ms.
 */
package com.miraro.connected.utilities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class AutoRepeatTouchListener implements View.OnTouchListener, View.OnKeyListener {

	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private final Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			// Re-posting before onClick keeps the cadence even if the click handler is slow, and
			// the null check stops the chain once a release has cleared pressedView.
			if (pressedView != null) {
				handler.postDelayed(this, repeatInterval);
				clickListener.onClick(pressedView);
			}
		}
	};

	private View pressedView;

	private final View.OnClickListener clickListener;

	private final int repeatInterval;

	private int initialDelay;

	/**
	 * A null listener is rejected up front, since every press calls it without a check.
	 */
	public AutoRepeatTouchListener(View.OnClickListener onClickListener) {
		if (onClickListener == null) {
			throw new IllegalArgumentException("null OnClickListener");
		}
		initialDelay = 500;
		repeatInterval = 100;
		clickListener = onClickListener;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Other keys return false so they still reach the view's normal key handling.
		if (!AppUtils.isConfirmKey(keyCode)) {
			return false;
		}
		// Key actions are matched against MotionEvent constants; ACTION_DOWN and ACTION_UP have
		// the values 0 and 1 in both classes.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Dropping any pending repeat first means a second down restarts the initial delay
				// instead of running two chains.
				handler.removeCallbacks(repeatRunnable);
				handler.postDelayed(repeatRunnable, initialDelay);
				pressedView = v;
				Drawable background = v.getBackground();
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (background instanceof RippleDrawable)) {
					((RippleDrawable) background).setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
				} else {
					background.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
				}
				clickListener.onClick(v);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE: {
				// Clears every callback and message on this listener's own handler, which ends the
				// repeat chain.
				handler.removeCallbacksAndMessages(null);
				if (pressedView != null) {
					Drawable background = pressedView.getBackground();
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (background instanceof RippleDrawable)) {
						((RippleDrawable) background).setState(new int[]{});
					} else {
						background.setState(new int[]{});
					}
					pressedView = null;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				handler.removeCallbacks(repeatRunnable);
				handler.postDelayed(repeatRunnable, initialDelay);
				pressedView = v;
				Drawable background = v.getBackground();
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (background instanceof RippleDrawable)) {
					((RippleDrawable) background).setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
				} else {
					background.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
				}
				clickListener.onClick(v);
				return true;
			}
			case MotionEvent.ACTION_UP:
			// Cancel is handled like a release, so a gesture taken over by a parent still stops
			// repeating and clears the pressed state.
			case MotionEvent.ACTION_CANCEL: {
				handler.removeCallbacksAndMessages(null);
				if (pressedView != null) {
					Drawable background = pressedView.getBackground();
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (background instanceof RippleDrawable)) {
						((RippleDrawable) background).setState(new int[]{});
					} else {
						background.setState(new int[]{});
					}
					pressedView = null;
				}
				return true;
			}
		}
		return false;
	}

}
