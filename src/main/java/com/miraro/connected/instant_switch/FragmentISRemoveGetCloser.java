/*
 * Shows the remove-and-get-closer screen of Instant Switch setup, whose only action is Try again.
 * That link and the back press send their InstantSwitchFailureEvent to InstantSwitchFailureStep,
 * which chooses the next step.
 */
package com.miraro.connected.instant_switch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.InstantSwitchFailureStep;

public class FragmentISRemoveGetCloser extends FragmentSetup<InstantSwitchFailureStep> {
	
	public FragmentISRemoveGetCloser(InstantSwitchFailureStep viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onTryAgainClick(View view) {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.TryAgain);
	}
	
	private void bindTryAgain() {
		TextView tv = rootView.findViewById(R.id.tryAgainTextView);
		tv.setOnClickListener(this::onTryAgainClick);
	}
	
	@Override
	public boolean onBackPressed() {
		return handleBack();
	}
	
	@Override
	public boolean handleBack() {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.Back);
		// Returning true reports the back press as handled after forwarding it as Back.
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_is_remove_get_closer, null);
		
		bindTryAgain();
		
		return rootView;
	}
	
}
