/*
 * Setup-flow state asking whether the product's LED is flashing blue. Entering it marks the shared
 * setup context as connecting. The user's answer then starts the hardware connection, sends the
 * user to pick among several found products, or records a pairing failure and opens product help.
 */
package com.miraro.connected.setup;

import app.colors.ErrorCode;

import com.cyritro.gattoip.packet.GoIPPacket;

public class LedFlashingStep extends SetupFlow.SetupState<LedFlashingStep.LedFlashingAction> {

	public LedFlashingStep(SetupFlow owner)
	{
		super(owner, new StateFlags(true, false, true, true));
	}

	enum LedFlashingAction
	{
		YesStartPairing, ProductNotFlashingBlue, Back
	}

	@Override
	void onEnter() {
		SetupFlow.SetupContext ctx = getSetupData();
		ctx.setConnecting(true);
	}

	@Override
	protected void handleState(LedFlashingAction state, Object param1, Object param2) {
		switch (state)  {

			case YesStartPairing: {

				SetupFlow.SetupContext ctx = getSetupData();
				// Unconfirmed with more than one product goes to product selection; with one or
				// zero products, or once confirmed, the connect stage is queued and the flow moves
				// forward.
				if(!ctx.isConfirmed()) {
					if (ctx.getProducts().size() > 1) {
						owner.requestMoveTo(new ProductsStep(owner), SetupFlow.Direction.Forward);
					} else {
						//----- One product was found, go ahead and connect
						owner.queueStage(SetupFlow.StageEvent.ConnectToHardwareDevice);
						owner.requestMove(SetupFlow.Direction.Forward);
					}
				} else {
					owner.queueStage(SetupFlow.StageEvent.ConnectToHardwareDevice);
					owner.requestMove(SetupFlow.Direction.Forward);
				}
				break;
			}

			case ProductNotFlashingBlue: {

				SetupFlow.SetupContext ctx = getSetupData();
				if(ctx.getProducts().size() > 1) {
					owner.requestMoveTo(new ProductsStep(owner), SetupFlow.Direction.Forward);
				} else {
					//----- The product is not flashing, go to product help
					ctx.setPairingFailure(ErrorCode.ConnectionFail_Unknown, GoIPPacket.Error.UNKNOWN_ERROR);
					owner.requestMoveTo(new ProductHelpStep(owner), SetupFlow.Direction.Forward);
				}
				break;
			}

			case Back:
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
		}
	}

	@Override
	void onStart() {

		screen = new FragmentLEDFlashingBlue(this);
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

}
