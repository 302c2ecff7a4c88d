/*
 * Introduces voice assistants. It shows the assistant logos, cycles a four-slide ViewFlipper on
 * the main thread, and sends Get Started to the single sign-in screen. The slideshow Runnable
 * reschedules itself through the handler field; onDestroyView clears that field, and that ends the
 * loop.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.screen.BaseScreen;

import com.cyritro.ui.focusable.FocusableImageView;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

public class FragmentHomeAssistant extends BaseLifecycleFragment
{
	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * Number of the slide to show next, from 1 to 4; run() maps it to child index slideIndex - 1.
	 */
	private int slideIndex = 1;

	public static BaseScreen newInstance()
	{
		return new FragmentHomeAssistant();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_home_assist, null, false);

		bindGetStarted();
		bindAssistantImages();
		startSlideshow();
		bindAdcBadge();

		return rootView;
	}

	private void bindAdcBadge()
	{
		final RelativeLayout row1 = rootView.findViewById(R.id.adcBadgeRows);
		final LinearLayout row2 = rootView.findViewById(R.id.badgeRow);

		// Of the two badge layouts, the rows container is shown and the single badge row is
		// hidden.
		row1.setVisibility(View.VISIBLE);
		row2.setVisibility(View.GONE);
	}

	private void bindGetStarted()
	{
		TextView textView = rootView.findViewById(R.id.getStartedTextView);

		textView.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentSingleSignIn.newInstance()));
	}

	private void bindAssistantImages()
	{
		FocusableImageView alexa = rootView.findViewById(R.id.alexaImageView);
		FocusableImageView googleHome = rootView.findViewById(R.id.googleHomeImageView);
		FocusableImageView ifttt = rootView.findViewById(R.id.iftttImageView);
		FocusableImageView adc = rootView.findViewById(R.id.adcImageView);

		alexa.setImageResource(R.drawable.assistant_alexa);
		googleHome.setImageResource(R.drawable.assistant_google);
		ifttt.setImageResource(R.drawable.assistant_ifttt);
		adc.setImageResource(R.drawable.assistant_adc);
	}

	private void startSlideshow()
	{
		final ViewFlipper flipper = rootView.findViewById(R.id.voiceViewSwitcher);

		Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

		flipper.setOutAnimation(out);
		flipper.setInAnimation(in);

		// Shows the four slides in turn, switching every 8 seconds
		handler = new Handler(Looper.getMainLooper());
		// post runs the first slide at once rather than after an 8-second wait.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				switch (slideIndex++)
				{
					case 1:
						flipper.setDisplayedChild(0);
						break;
					case 2:
						flipper.setDisplayedChild(1);
						break;
					case 3:
						flipper.setDisplayedChild(2);
						break;
					case 4:
						flipper.setDisplayedChild(3);
						break;
					default:
						break;
				}
				// Wraps the counter after the post-increment: after slide 4 it is 5, 5 % 5 is 0,
				// and the check resets it to 1, so the cycle restarts at child 0.
				slideIndex = slideIndex % 5;
				if (slideIndex == 0)
				{
					slideIndex = 1;
				}
				// Checked on every run because onDestroyView nulls the handler; without this check
				// the Runnable would keep posting itself after the view is gone.
				if (handler != null)
				{
					handler.postDelayed(this, 8000);
				}
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		if (handler != null)
		{
			// A null token removes every pending callback and message on this handler, including
			// the queued slide change; nulling the field then stops a run already in progress from
			// rescheduling.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroyView();
	}
}
