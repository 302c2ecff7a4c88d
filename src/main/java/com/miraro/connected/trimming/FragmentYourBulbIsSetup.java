/*
 * Confirmation screen in the dim-level flow that shows the bulb's image. The toolbar's right
 * option, labeled next, sends Forward to the flow, and the back button sends Back.
 */
package com.miraro.connected.trimming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.setup.DimLevelSetupFlow;
import com.miraro.connected.setup.DimLevelSetupFlow.DimLevelEvent;
import com.miraro.connected.utilities.AppUtils;

public class FragmentYourBulbIsSetup extends FragmentTrimming {

	public FragmentYourBulbIsSetup(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	/**
	 * Sets the right option's text to next only when the base class configured the toolbar, so
	 * nothing is set in trimming-only mode.
	 */
	@Override
	protected boolean setupToolbar() {
		boolean toolbarSetUp = super.setupToolbar();
		if (toolbarSetUp) {
			Toolbar toolbarView = rootView.findViewById(R.id.toolbarView);
			toolbarView.setRightToolbarOptionText(AppUtils.getAppString(R.string.next));
		}
		return toolbarSetUp;
	}

	@Override
	public void onRightOptionClicked() {
		viewModel.enter(DimLevelEvent.Forward);
	}

	@Override
	public boolean onBackPressed() {
		viewModel.enter(DimLevelEvent.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_your_bulb_is_setup, null);
		setupToolbar();
		setLightbulbTypeImage();
		return rootView;
	}
}
