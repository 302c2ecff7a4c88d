/*
 * Explanatory screen about dim levels, opened through the WhatAreDimLevels event. It only inflates
 * its layout and sets up the toolbar, and the back button sends Back to the flow.
 */
package com.miraro.connected.trimming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.setup.DimLevelSetupFlow;
import com.miraro.connected.setup.DimLevelSetupFlow.DimLevelEvent;

public class FragmentWhatAreDimLevels extends FragmentTrimming {

	public FragmentWhatAreDimLevels(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	/**
	 * Returns true after sending Back.
	 */
	@Override
	public boolean onBackPressed() {
		viewModel.enter(DimLevelEvent.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_what_are_dim_levels, null);
		setupToolbar();
		return rootView;
	}
}
