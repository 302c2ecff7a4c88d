/*
 * Asks whether the brightness transition looked smooth and reports the answer to the dim-level
 * flow as YesItWasSmooth or NoItWasntSmooth. onCreateView inflates the layout, sets up the toolbar
 * and bulb image, then wires both answer links; the back button sends Back.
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

public class FragmentWasTheTransitionSmooth extends FragmentTrimming {

	public FragmentWasTheTransitionSmooth(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	private void onNotSmoothClicked(View view) {
		viewModel.enter(DimLevelEvent.NoItWasntSmooth);
	}

	private void onSmoothClicked(View view) {
		viewModel.enter(DimLevelEvent.YesItWasSmooth);
	}

	private void bindNotSmoothLink() {
		TextView textView = rootView.findViewById(R.id.noItWasntTextView);
		textView.setOnClickListener((view)-> onNotSmoothClicked(view));
	}

	private void bindSmoothLink() {
		TextView textView = rootView.findViewById(R.id.yesItWasSmoothTextView);
		textView.setOnClickListener((view)-> onSmoothClicked(view));
	}

	/**
	 * Back is forwarded to the flow and the method returns true.
	 */
	@Override
	public boolean onBackPressed() {
		viewModel.enter(DimLevelEvent.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be set here before the helpers below search it for views.
		rootView = inflater.inflate(R.layout.fragment_was_the_transition_smooth, null);
		setupToolbar();
		setLightbulbTypeImage();
		bindSmoothLink();
		bindNotSmoothLink();
		return rootView;
	}

}
