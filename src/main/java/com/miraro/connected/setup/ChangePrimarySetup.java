/*
 * Backs the screen for changing which product is the primary one in an instant-switch pairing. On
 * every entry it works out a PrimaryStatus from two things: the selected device's transport, and
 * whether the current home has any other eligible device. The screen reads that status through
 * getPrimaryStatus. Its actions open a new PairingInfoStep, move forward, or move back.
 */
package com.miraro.connected.setup;

import com.cyritro.gattoip.GoIPTransportType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.instant_switch.FragmentISChangePrimary;
import com.miraro.connected.instant_switch.ProductContext;

import java.util.List;

public class ChangePrimarySetup extends SetupFlow.SetupState<ChangePrimarySetup.ChangePrimaryAction> {

    /**
     * Null until the step has been entered once. After that it is recomputed on each entry by
     * updatePrimaryStatus.
     */
    private PrimaryStatus primaryStatus;

    public ChangePrimarySetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    /**
     * A transport other than WIFI yields DisabledIot without looking at other devices. On WIFI, an
     * empty list of other eligible devices yields DisabledNoOtherProducts, and any non-empty list
     * yields Normal. Example: a WIFI device that is the home's only eligible device gives an empty
     * list, so the result is DisabledNoOtherProducts.
     */
    private void updatePrimaryStatus() {
        // Requires a route with a selected device that has a connection; if any of these is null
        // this throws NullPointerException.
        AbstractDevice selectedDevice = getInstantSwitchRoute().selectedDevice;
        GoIPTransportType transport = selectedDevice.getConnection().getTransportType();
        if (transport != GoIPTransportType.WIFI) {
            primaryStatus = PrimaryStatus.DisabledIot;
        }
        else {
            Home currentHome = DeviceRegistry.getInstance().getCurrentHome();
            List<AbstractDevice> devs = currentHome.eligibleDevicesExcept(false, selectedDevice);
            if (devs.size() < 1) {
                primaryStatus = PrimaryStatus.DisabledNoOtherProducts;
            }
            else {
                primaryStatus = PrimaryStatus.Normal;
            }
        }
    }

    public PrimaryStatus getPrimaryStatus() {
        return primaryStatus;
    }

    @Override
    protected void handleState(ChangePrimaryAction state, Object value1, Object value2) {
        switch (state) {
            case MoreInformation: {
                // Jumps to a new PairingInfoStep instead of the flow's next step.
                owner.requestMoveTo(new PairingInfoStep(owner), SetupFlow.Direction.Forward);
                break;
            }
            case ChangePrimary: {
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
        screen = new FragmentISChangePrimary(this);
    }

    @Override
    public ProductContext getInstantSwitchRoute() {
        return super.getInstantSwitchRoute();
    }

    @Override
    boolean handleEnterState() {
        updatePrimaryStatus();
        // The step is always shown, and the status is refreshed before the screen reads it.
        return true;
    }

    public enum ChangePrimaryAction {
        ChangePrimary,
        MoreInformation,
        Back,
    }

    public enum PrimaryStatus {
        Normal,
        DisabledIot,
        DisabledNoOtherProducts,
    }
}
