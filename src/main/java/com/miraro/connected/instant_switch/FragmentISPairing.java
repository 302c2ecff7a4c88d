/*
 * Shows progress while an Instant Switch pairs with the current device: a message with the
 * device's name, its thumbnail, and five dots that pulse one after another. handleBack reports
 * every back press as handled without sending any event to the step.
 */
package com.miraro.connected.instant_switch;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.InstantSwitchPairingStep;
import com.miraro.connected.utilities.AppUtils;

public class FragmentISPairing extends FragmentSetup<InstantSwitchPairingStep> {
	
	public FragmentISPairing(InstantSwitchPairingStep viewModel) {
		this.viewModel = viewModel;
	}
	
	private void startDotAnimations() {
		int[] ids = new int[] {
				R.id.dot1ImageView,
				R.id.dot2ImageView,
				R.id.dot3ImageView,
				R.id.dot4ImageView,
				R.id.dot5ImageView
		};
		for (int i = 0; i < ids.length; i++) {
			ImageView dot = rootView.findViewById(ids[i]);
			dot.setScaleType(ImageView.ScaleType.CENTER);
			// Each dot pulses once at the start of its cycle; the start delay staggers the dots
			ValueAnimator anim = ValueAnimator.ofFloat(1, 2, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1,
					1, 1);
			// There are 26 keyframes, 1, 2, 1 and then 23 more 1s, giving 25 equal steps. The
			// grow-to-double-and-back takes the first 2 steps, 160 of the 2000 ms of linear
			// fraction, before the AccelerateDecelerateInterpolator reshapes that fraction. The
			// dot rests at normal size for the rest of the cycle.
			anim.setRepeatCount(ValueAnimator.INFINITE);
			anim.setRepeatMode(ValueAnimator.RESTART);
			anim.addUpdateListener((valueAnimator) -> {
				float scale = (float) valueAnimator.getAnimatedValue();
				dot.setScaleX(scale);
				dot.setScaleY(scale);
				dot.requestLayout();
			});
			anim.setDuration(2000);
			// Delays of 0, 400, 800, 1200 and 1600 ms spread the five pulses evenly over one 2000
			// ms cycle. ValueAnimator applies the start delay only before the first run, and every
			// dot has the same duration, so the stagger holds across repeats.
			anim.setStartDelay(i * 400);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.start();
			dot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					// Cancelling on detach stops the infinite animator from updating a view that
					// is off screen. After a cancel, isStarted is false, so reattaching restarts
					// the animation, including its start delay.
					if (!anim.isStarted()) {
						anim.start();
					}
				}
				
				@Override
				public void onViewDetachedFromWindow(View v) {
					anim.cancel();
				}
			});
		}
	}
	
	private void bindMessage() {
		TextView tv = rootView.findViewById(R.id.pairingMessageTextView);
		// Defaults to an empty name when there is no current device, so the message is still
		// formatted.
		String name = "";
		AbstractDevice device = viewModel.getCurrentDevice();
		if (device != null) {
			name = device.getCustomNameLiveData().getValue();
		}
		String message = AppUtils.getFormattedString(R.string.instant_switch_pairing_to_product, name);
		tv.setText(message);
	}
	
	private void bindThumbnail() {
		ImageView iv = rootView.findViewById(R.id.thumbnailImageView);
		AbstractDevice device = viewModel.getCurrentDevice();
		// Without a current device, the thumbnail stays as inflated.
		if (device != null) {
			device.getRectangleImageLiveData().observe(this, iv::setImageBitmap);
		}
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_is_pairing, null);
		
		bindMessage();
		bindThumbnail();
		startDotAnimations();
		
		return rootView;
	}
	
	@Override
	public boolean handleBack() {
		// Consumes the back press without entering any event, so this screen gives the step
		// nothing to act on.
		return true;
	}
	
}
