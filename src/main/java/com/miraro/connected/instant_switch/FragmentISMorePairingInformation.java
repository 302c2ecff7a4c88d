/*
 * Shows a help page about failed Instant Switch pairing in the inherited website view, and maps
 * back presses onto its browsing history before leaving through PairingInfoStep.
 */
package com.miraro.connected.instant_switch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsite;
import com.miraro.connected.setup.PairingInfoStep;
import com.miraro.connected.utilities.AppUtils;

public class FragmentISMorePairingInformation extends FragmentWebsite {
	
	private final PairingInfoStep navigator;
	
	public FragmentISMorePairingInformation(PairingInfoStep navigator) {
		this.navigator = navigator;
	}
	
	@Override
	public boolean onBackPressed() {
		return handleBack();
	}
	
	@Override
	public boolean handleBack() {
		// Back first steps through the pages visited in the web view. Only when none remain are
		// all pending handler callbacks and messages dropped (the null token matches every one)
		// and Back sent to the step, so no queued work runs after leaving.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			handler.removeCallbacksAndMessages(null);
			navigator.enter(PairingInfoStep.PairingInfoEvent.Back);
		}
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_website, null);
		
		showWebsite("https://support.vendor.example/hc/en-us/articles/360000058548-Instant-Switch-Pairing-Failed", true);
		setToolbarTitleText(AppUtils.getAppString(R.string.pairing_information));
		
		return rootView;
	}
	
}
