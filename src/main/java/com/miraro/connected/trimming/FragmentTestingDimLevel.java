/*
 * Shows the testing screen for either dimming or brightening, chosen at construction, with the
 * toolbar and the bulb-type image.
 */
package com.miraro.connected.trimming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.setup.DimLevelSetupFlow;

public class FragmentTestingDimLevel extends FragmentTrimming {

	private final int layoutRes;

	public FragmentTestingDimLevel(DimLevelSetupFlow setupFlow, boolean dimming) {
		super(setupFlow);
		// The layout is fixed per instance, so one class serves both tests.
		layoutRes = dimming ? R.layout.fragment_testing_dimming :
			R.layout.fragment_testing_brightening;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(layoutRes, null);
		setupToolbar();
		setLightbulbTypeImage();
		return rootView;
	}

	/**
	 * Unlike its siblings, returns true without sending any event to the flow.
	 */
	@Override
	public boolean onBackPressed() {
		return true;
	}
}
