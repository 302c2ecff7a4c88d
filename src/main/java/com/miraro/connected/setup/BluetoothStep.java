/*
 * Drives the setup screen that asks the user to turn Bluetooth on. The step is entered only while
 * the BLE manager reports OFF. Tapping allow asks the manager to turn on, but the flow moves
 * forward only later, when a state event reports that the manager entered ON. Back moves the flow
 * backward.
 */
package com.miraro.connected.setup;

import app.eventbus.Event2;
import app.events.EventKind;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.ManagerStateListener;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.main.ActivityMain;

public class BluetoothStep extends SetupFlow.SetupState<BluetoothStep.BluetoothEvent> {
	enum BluetoothEvent {
		AllowBluetooth,
		Back
	}

	public BluetoothStep(SetupFlow flow) {
		super(flow, StateFlags.ALLOW_PERMISSION);
	}

	private void advanceForward() {
		owner.requestMove(SetupFlow.Direction.Forward);
	}

	@Override
	protected void handleState(BluetoothEvent event, Object parm1, Object parm2) {
		switch (event) {
			case AllowBluetooth: {
				// Turns on the manager held by the device manager. The step does not advance here;
				// it waits for the ON state event handled in consumesEvent.
				BleManager manager = DeviceManager.getInstance().getGoIpManager().getBleManager();
				manager.turnOn();
				break;
			}
			case Back: {
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			}
		}
	}

	@Override
	protected boolean consumesEvent(Event2 event) {
		EventKind eventKind;
		if ((eventKind = event.getEnumOfType(EventKind.class)) != null) {
			switch (eventKind) {
				case STATE_EVENT: {
					ManagerStateListener.StateEvent stateEvent = (ManagerStateListener.StateEvent) event.getParamOfType(ManagerStateListener.StateEvent.class);
					if (stateEvent.didEnter(BleManagerState.ON)) {
						// The advance runs through execIfCurrent for this step, like every
						// event-driven advance in these steps.
						owner.execIfCurrent(this, () -> {
							advanceForward();
						});
					}
					break;
				}
			}
		}
		// Returns false for every event, including the ON transition that triggers the advance.
		return false;
	}




	@Override
	void onStart() {
		screen = new FragmentSetupGeneric<>(this, R.layout.fragment_allow_bluetooth, null,
			BluetoothEvent.Back, R.id.allowTextView, BluetoothEvent.AllowBluetooth);
	}

	@Override
	boolean handleEnterState() {
		// Returns true only when this manager is OFF, so a radio that is already on yields false.
		BleManager manager = BleManager.get(ActivityMain.getCurrentContext());

		if (manager.is(BleManagerState.OFF)) {
			return true;
		}

		return false;
	}
}
