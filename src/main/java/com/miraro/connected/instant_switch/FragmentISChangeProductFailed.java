/*
 * Shows the failure screen after an Instant Switch product change. It has a message naming the
 * switch type and the pairing device, an optional error code, and Try again and Having trouble
 * links. Each link and the back press send an InstantSwitchFailureEvent to
 * InstantSwitchFailureStep, which picks the next step. createView binds everything once from the
 * step's route and error code.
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
import com.miraro.connected.utilities.AppUtils;

public class FragmentISChangeProductFailed extends FragmentSetup<InstantSwitchFailureStep> {
	
	public FragmentISChangeProductFailed(InstantSwitchFailureStep viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onHavingTroubleClick(View view) {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.HavingTrouble);
	}
	
	private void onTryAgainClick(View view) {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.TryAgain);
	}
	
	private void bindErrorCode() {
		View errorCodeLayout = rootView.findViewById(R.id.errorCodeLayout);
		final ProductContext route = viewModel.getInstantSwitchRoute();
		ErrorCode code = viewModel.getErrorCode();
		// A null code hides the whole error-code row. Otherwise the code is shown and reported to
		// analytics together with the route, once for each view creation.
		if (code == null) {
			errorCodeLayout.setVisibility(View.GONE);
		} else {
			TextView tv = rootView.findViewById(R.id.errorCodeTextView);
			// Appending an empty string converts the display code to its string form before it is
			// set on the view.
			tv.setText(code.getDisplayCode() + "");
			AnalyticsLogger.trackSetupStep(code, null, route);
		}
	}
	
	private void bindHavingTrouble() {
		TextView tv = rootView.findViewById(R.id.havingTroubleTextView);
		tv.setOnClickListener(this::onHavingTroubleClick);
	}
	
	private void bindMessage() {
		TextView tv = rootView.findViewById(R.id.messageTextView);
		final ProductContext route = viewModel.getInstantSwitchRoute();
		// The pairing device's name is read once with getValue rather than observed, so the
		// message does not change if the device is renamed later.
		String message = AppUtils.getFormattedString(R.string.instant_switch_change_product_failed_blurb, route.product.getSwitchType().getName(), route.pairingDevice.getCustomNameLiveData().getValue());
		tv.setText(message);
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
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_is_change_product_failed, null);
		
		bindMessage();
		bindTryAgain();
		bindErrorCode();
		bindHavingTrouble();
		
		return rootView;
	}
	
}
