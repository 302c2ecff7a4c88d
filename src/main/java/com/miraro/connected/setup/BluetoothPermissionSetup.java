/*
 * Runs the setup step that asks for Bluetooth permission. The step is entered only while
 * permission is missing. Its allow action only asks PermissionHelper to show the request, and does
 * not move the flow itself. The flow moves forward later, when a permission-change event arrives
 * on the event bus.
 */
package com.miraro.connected.setup;

import app.events.AppEvent;
import app.eventbus.Event2;

import com.miraro.connected.R;
import com.miraro.connected.main.PermissionHelper;

public class BluetoothPermissionSetup extends SetupFlow.SetupState<BluetoothStep.BluetoothEvent> {

    public BluetoothPermissionSetup(SetupFlow owner) {
        super(owner, StateFlags.PERMISSION);
    }

    private void advanceForward() {
        owner.requestMove(SetupFlow.Direction.Forward);
    }

    @Override
    protected void handleState(BluetoothStep.BluetoothEvent state, Object value1, Object value2) {
        switch (state) {
            case AllowBluetooth: {
                PermissionHelper.getInstance().requestBluetoothPermission();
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
        screen = new FragmentSetupGeneric<>(this, R.layout.fragment_grant_bluetooth_permission, null, BluetoothStep.BluetoothEvent.Back, R.id.allowTextView, BluetoothStep.BluetoothEvent.AllowBluetooth);
    }

    @Override
    boolean handleEnterState() {
        // Returning false skips this step when permission is already granted.
        return !PermissionHelper.getInstance().isBluetoothGranted();
    }

    @Override
    protected boolean consumesEvent(Event2 event) {
        // Events that carry no AppEvent value are ignored.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case BLUETOOTH_PERMISSION_CHANGED: {
                    // Any permission change advances the flow, whether or not permission was
                    // granted. The move goes through execIfCurrent with this step.
                    owner.execIfCurrent(this, this::advanceForward);
                    break;
                }
            }
        }
        // The event is always reported as not consumed, even after it has been acted on here.
        return false;
    }
}
