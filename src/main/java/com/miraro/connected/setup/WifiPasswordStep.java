/*
 * Asks for the password of the network already held in setup data. EnterPassword stores the text
 * and moves forward to a new WifiSetupStep, while ChooseWifiNetwork moves forward to a new
 * WifiNetworkStep to pick another network. Back shows the flow's cancel dialog instead of moving.
 */
package com.miraro.connected.setup;

import androidx.annotation.Nullable;

import com.cyritro.gattoip.config.WifiNetworkInfo;

public class WifiPasswordStep extends SetupFlow.SetupState<WifiPasswordStep.WifiNetworkAction>
{

	enum WifiNetworkAction
	{
		ChooseWifiNetwork,
		EnterPassword,
		Back
	}


	public WifiPasswordStep(SetupFlow owner)
	{
		super(owner, new StateFlags(true, false, false, false));
	}

	public WifiNetworkInfo getSelectedNetwork()
	{
		return getSetupData().getWifiInfo();
	}

	/**
	 * extraData holds the password for EnterPassword; extraData2 is not used.
	 */
	@Override protected void handleState(WifiNetworkAction action, @Nullable Object extraData, @Nullable Object extraData2)
	{
		switch(action)
		{
			case ChooseWifiNetwork:
				owner.requestMoveTo(new WifiNetworkStep(owner), SetupFlow.Direction.Forward);
				break;

			case EnterPassword:
				// A non-String value makes the cast throw, while null passes through and is stored
				// as the password.
				String password = (String) extraData;
				getSetupData().setWifiPassword(password);
				owner.requestMoveTo(new WifiSetupStep(owner), SetupFlow.Direction.Forward);
				break;

			case Back:
				owner.showCancelDialog();
				break;

		}
	}

	@Override void onStart()
	{
		screen = FragmentEnterWifiPassword.newInstance(this);
	}

	@Override boolean handleEnterState()
	{
		return true;
	}

}
