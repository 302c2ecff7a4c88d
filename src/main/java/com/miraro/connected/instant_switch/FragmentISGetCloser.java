/*
 * Shows the get-closer failure screen of Instant Switch setup, with Try again and Already stuck to
 * wall links and an optional error code. Each link and the back press send an
 * InstantSwitchFailureEvent to InstantSwitchFailureStep, which chooses the next step.
 */
package com.miraro.connected.instant_switch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.miraro.connected.R;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.InstantSwitchFailureStep;

public class FragmentISGetCloser extends FragmentSetup<InstantSwitchFailureStep> {
	
	public FragmentISGetCloser(InstantSwitchFailureStep viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onAlreadyStuckClick(View view) {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.AlreadyStuckToWall);
	}
	
	private void onTryAgainClick(View view) {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.TryAgain);
	}
	
	private void bindAlreadyStuck() {
		TextView tv = rootView.findViewById(R.id.alreadyStuckToWallTextView);
		tv.setOnClickListener(this::onAlreadyStuckClick);
	}
	
	private void bindErrorCode() {
		ErrorCode code = viewModel.getErrorCode();
		View errorCodeLayout = rootView.findViewById(R.id.errorCodeLayout);
		// A null code hides the error row. A present code is shown as text and tracked in
		// analytics, here with no route passed.
		if (code == null) {
			errorCodeLayout.setVisibility(View.GONE);
		} else {
			TextView tv = rootView.findViewById(R.id.errorCodeTextView);
			tv.setText(code.getDisplayCode() + "");
			AnalyticsLogger.trackSetupStep(code, null, null);
		}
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
		// Back is forwarded as an event, and the press is reported as handled.
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.Back);
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewModel.getErrorCode();
		viewModel.getProductId();
		rootView = inflater.inflate(R.layout.fragment_is_get_closer, null);
		
		// Each binder looks up only its own views, so the order of these calls does not matter.
		bindTryAgain();
		bindAlreadyStuck();
		bindErrorCode();
		
		return rootView;
	}
	
}
