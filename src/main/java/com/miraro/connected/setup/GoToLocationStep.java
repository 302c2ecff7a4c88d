/*
 * Setup screen asking the user to go to the product's location. Confirming moves the flow forward,
 * and Back opens the flow's cancel dialog instead of stepping backward.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;

public class GoToLocationStep extends SetupFlow.SetupState<GoToLocationStep.GoToLocationEvent>
{
	public GoToLocationStep(SetupFlow flow) {
		super(flow, StateFlags.GO_TO_LOCATION);
	}

	public enum GoToLocationEvent {
		OkImThere,
		Back
	}

	@Override
	boolean handleEnterState() {
		// Returns true unconditionally, unlike the permission steps, which check device state
		// first.
		return true;
	}

	@Override
	protected void handleState(GoToLocationEvent event, Object parm1, Object parm2) {
		switch (event) {
			case OkImThere: {
				owner.requestMove(SetupFlow.Direction.Forward);
				break;
			}
			case Back: {
				owner.showCancelDialog();
				break;
			}
		}
	}

	@Override
	void onStart() {
		screen = new FragmentSetupGeneric<>(this, R.layout.fragment_is_go_to_location,
			GoToLocationEvent.Back,
			GoToLocationEvent.Back,
			R.id.okImThereTextView,
			GoToLocationEvent.OkImThere
		);
	}
}
