/*
 * Asks whether the bulb is flashing and reports the yes or no answer to the dim-level flow as
 * SetBulbIsFlashing or SetBulbNotFlashing. onCreateView inflates the layout, sets up the toolbar
 * and the bulb-type image, then wires the two answer links.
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

public class FragmentIsYourBulbFlashing extends FragmentTrimming {

	public FragmentIsYourBulbFlashing(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	private void onNotFlashingClicked(View view) {
		viewModel.enter(DimLevelEvent.SetBulbNotFlashing);
	}

	private void onFlashingClicked(View view) {
		viewModel.enter(DimLevelEvent.SetBulbIsFlashing);
	}

	private void bindNotFlashingLink() {
		TextView textView = rootView.findViewById(R.id.noItsNotFlashingTextView);
		textView.setOnClickListener((view)-> onNotFlashingClicked(view));
	}

	private void bindFlashingLink() {
		TextView textView = rootView.findViewById(R.id.yesItsFlashingTextView);
		textView.setOnClickListener((view)-> onFlashingClicked(view));
	}

	/**
	 * Back goes to the flow as an event; the method always returns true.
	 */
	@Override
	public boolean onBackPressed() {
		viewModel.enter(DimLevelEvent.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The helpers below call rootView.findViewById, so rootView must be set first.
		rootView = inflater.inflate(R.layout.fragment_is_your_bulb_flashing, null);
		setupToolbar();
		setLightbulbTypeImage();
		bindNotFlashingLink();
		bindFlashingLink();
		return rootView;
	}

}
