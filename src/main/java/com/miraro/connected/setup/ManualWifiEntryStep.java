/*
 * Handles the manual Wi-Fi entry screen as a setup-flow state, with onStart building the entry
 * fragment and the fragment's actions returning through handleState. Next stores the typed
 * password and the chosen network in the shared setup data, then asks the flow to move forward to
 * a new WifiSetupStep. Back moves to a new WifiNetworkStep.
 */
package com.miraro.connected.setup;

import androidx.annotation.Nullable;

import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;

public class ManualWifiEntryStep extends SetupFlow.SetupState<ManualWifiEntryStep.WifiSecurityAction>
{

	/**
	 * Security type held for the screen through setWifiSecurity and getWifiSecurity; handleState
	 * does not read it.
	 */
	private GoIPWifiSecurity wifiSecurity;


	enum WifiSecurityAction
	{
		Next,
		Back
	}


	ManualWifiEntryStep(SetupFlow owner)
	{
		super(owner, new StateFlags(true, false, false, false));
	}


	/**
	 * Expects a WifiNetworkInfo; any other non-null object fails the cast with a
	 * ClassCastException.
	 */
	private void onNetworkChosen(Object selectedNetwork)
	{
		getSetupData().setWifiInfo((WifiNetworkInfo) selectedNetwork);
	}

	public GoIPWifiSecurity getWifiSecurity()
	{
		return wifiSecurity;
	}

	@Override protected void handleState(WifiSecurityAction action, @Nullable Object data, @Nullable Object extraData)
	{
		switch(action)
		{
			case Next:
				// For Next, extraData carries the password text and data carries the selected
				// network.
				String password = (String) extraData;
				getSetupData().setWifiPassword(password);

				// The network is stored through execIfCurrent, but the password is stored and the
				// move requested either way.
				owner.execIfCurrent(this, () -> onNetworkChosen(data));
				owner.requestMoveTo(new WifiSetupStep(owner), SetupFlow.Direction.Forward);
				break;

			case Back:
				owner.requestMoveTo(new WifiNetworkStep(owner), SetupFlow.Direction.Backward);
				break;

		}
	}

	public void setWifiSecurity(GoIPWifiSecurity security)
	{
		this.wifiSecurity = security;
	}

	@Override void onStart()
	{
		screen = FragmentEnterWifiNetwork.newInstance(this);
	}

	@Override boolean handleEnterState()
	{
		return true;
	}

}
