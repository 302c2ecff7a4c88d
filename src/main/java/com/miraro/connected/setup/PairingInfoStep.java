/*
 * Informational Instant Switch screen about pairing. It is always entered, and its only action,
 * Back, moves the flow backward.
 */
package com.miraro.connected.setup;

import com.miraro.connected.instant_switch.FragmentISMorePairingInformation;

public class PairingInfoStep extends SetupFlow.SetupState<PairingInfoStep.PairingInfoEvent> {
	public PairingInfoStep(SetupFlow flow) {
		super(flow, new StateFlags(false, false, false, true));
	}

	public enum PairingInfoEvent {
		Back
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

	@Override
	protected void handleState(PairingInfoEvent event, Object parm1, Object parm2) {
		switch (event) {
			case Back: {
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			}
		}
	}

	@Override
	void onStart() {
		screen = new FragmentISMorePairingInformation(this);
	}
}
