/*
 * Intro screen before the dimming test, built like the brightening one. It shows the chosen bulb's
 * image, sends Forward to the dim-level flow from the start testing link and sends Back from the
 * back button.
 */
package com.miraro.connected.trimming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.setup.DimLevelSetupFlow;
import com.miraro.connected.setup.DimLevelSetupFlow.DimLevelEvent;

public class FragmentLetsTestDimming extends FragmentTrimming {

	public FragmentLetsTestDimming(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	private void onStartTestingClicked(View view) {
		viewModel.enter(DimLevelEvent.Forward);
	}

	/**
	 * The link id is shared with the brightening intro; only the inflated layout differs.
	 */
	private void bindStartTestingLink() {
		TextView textView = rootView.findViewById(R.id.startTestingTextView);
		textView.setOnClickListener((view)-> onStartTestingClicked(view));
	}

	/**
	 * Returns true after handing Back to the flow.
	 */
	@Override
	public boolean onBackPressed() {
		viewModel.enter(DimLevelEvent.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lets_test_dimming, null);
		setupToolbar();
		setLightbulbTypeImage();
		bindStartTestingLink();
		return rootView;
	}
}
