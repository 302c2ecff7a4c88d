/*
 * Shows the change-product failure screen that offers no retry. It has a message naming the switch
 * type and the pairing device, an optional error code, and a single OK button. OK sends
 * OKGetStarted and back sends Back to the shared InstantSwitchFailureStep, which decides what
 * follows. The views are bound once in createView.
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

public class FragmentISChangeProductFailedNoReconnect extends FragmentSetup<InstantSwitchFailureStep> {
	
	public FragmentISChangeProductFailedNoReconnect(InstantSwitchFailureStep viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onOkClick(View view) {
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.OKGetStarted);
	}
	
	private void bindErrorCode() {
		View errorCodeLayout = rootView.findViewById(R.id.errorCodeLayout);
		ErrorCode code = viewModel.getErrorCode();
		ProductContext route = viewModel.getInstantSwitchRoute();
		// Without a code the error row is hidden. With one, the code is shown as text and tracked
		// in analytics along with the route each time the view is created.
		if (code == null) {
			errorCodeLayout.setVisibility(View.GONE);
		} else {
			TextView tv = rootView.findViewById(R.id.errorCodeTextView);
			tv.setText(code.getDisplayCode() + "");
			AnalyticsLogger.trackSetupStep(code, null, route);
		}
	}
	
	private void bindMessage() {
		TextView tv = rootView.findViewById(R.id.messageTextView);
		ProductContext route = viewModel.getInstantSwitchRoute();
		// The message uses a one-time read of the pairing device's name, so a later rename is not
		// reflected.
		String message = AppUtils.getFormattedString(R.string.instant_switch_change_product_failed_no_reconnect_blurb, route.product.getSwitchType().getName(), route.pairingDevice.getCustomNameLiveData().getValue());
		tv.setText(message);
	}

	private void bindOkButton() {
		TextView tv = rootView.findViewById(R.id.okGetStartedTextView);
		tv.setOnClickListener(this::onOkClick);
	}
	
	@Override
	public boolean onBackPressed() {
		return handleBack();
	}
	
	@Override
	public boolean handleBack() {
		// Back is forwarded as an event, and the press is reported as handled so the step chooses
		// where to go.
		viewModel.enter(InstantSwitchFailureStep.InstantSwitchFailureEvent.Back);
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_is_change_product_failed_no_reconnect, null);
		
		bindMessage();
		bindOkButton();
		bindErrorCode();
		
		return rootView;
	}
	
}
