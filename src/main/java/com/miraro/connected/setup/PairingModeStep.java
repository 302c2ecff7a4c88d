/*
 * Screen asking the user to confirm the product is in pairing mode. InstantSwitchFailureStep opens
 * it for its get-started choice. Back moves the flow backward.
 */
package com.miraro.connected.setup;

import com.miraro.connected.instant_switch.FragmentISMakeSurePairingMode;
import com.miraro.connected.instant_switch.ProductContext;

public class PairingModeStep extends SetupFlow.SetupState<PairingModeStep.PairingModeEvent> {
	public enum PairingModeEvent {
		ItsInPairingMode,
		Back
	}

	public PairingModeStep(SetupFlow flow) {
		super(flow, StateFlags.PAIRING_MODE);
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

	@Override
	protected void handleState(PairingModeEvent event, Object arg1, Object arg2) {
		switch (event) {
			case ItsInPairingMode: {
				// The AddProduct stage is queued before the forward move, so it is already pending
				// when the flow advances.
				owner.queueStage(SetupFlow.StageEvent.AddProduct);
				owner.requestMove(SetupFlow.Direction.Forward);
				break;
			}
			case Back: {
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			}
		}
	}

	@Override
	void onStart() {
		screen = new FragmentISMakeSurePairingMode(this);
	}

	@Override
	public ProductContext getInstantSwitchRoute() {
		return super.getInstantSwitchRoute();
	}
}
