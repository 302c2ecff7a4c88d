/*
 * Final confirmation screen whose single button moves the flow forward.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;

public class SetupCompleteStep extends SetupFlow.SetupState<SetupCompleteStep.SetupCompleteEvent>
{
	public enum SetupCompleteEvent {
		OKImDone
	}

	public SetupCompleteStep(SetupFlow flow) {
		super(flow, StateFlags.SETUP_COMPLETE);
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

	@Override
	protected void handleState(SetupCompleteEvent event, Object parm1, Object parm2) {
		switch (event) {
			case OKImDone: {
				owner.requestMove(SetupFlow.Direction.Forward);
				break;
			}
		}
	}

	@Override
	void onStart() {
		// Passes null where BluetoothStep, WifiStep and LocationPermissionStep pass their Back
		// event, which matches this enum having no Back value.
		screen = new FragmentSetupGeneric<>(this, R.layout.fragment_is_setup_complete, null,
			null, R.id.okImDoneTextView, SetupCompleteEvent.OKImDone);
	}
}
