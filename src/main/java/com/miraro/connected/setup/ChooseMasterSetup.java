/*
 * Lets the user pick the master product for instant-switch pairing from the eligible devices in
 * the current home. The device list reaches the screen through LiveData and is cleared and
 * refilled on each entry. A picked device is stored either as the pairing device of an existing
 * route or as the selected product. In both cases the flow moves to a new
 * InstantSwitchPairingStep. Back returns to the previous step only when a route exists; otherwise
 * it shows the cancel dialog.
 */
package com.miraro.connected.setup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.instant_switch.FragmentISChooseMaster;
import com.miraro.connected.instant_switch.ProductContext;

import java.util.ArrayList;
import java.util.List;

public class ChooseMasterSetup extends SetupFlow.SetupState<ChooseMasterSetup.ChooseMasterAction> {

    /**
     * Observed by the screen. Entry sets an empty list right away, and the real list arrives later
     * through postValue.
     */
    private final MutableLiveData<List<AbstractDevice>> masterList = new MutableLiveData<>();

    public ChooseMasterSetup(SetupFlow owner) {
        super(owner, StateFlags.KEEP_HISTORY);
    }

    private void postMasters() {
        Home currentHome = DeviceRegistry.getInstance().getCurrentHome();
        ProductContext route = getInstantSwitchRoute();
        // The flag passed is true only when there is no route. The device to leave out is the
        // route's selected device, or null when there is no route.
        boolean useSelected = route != null;
        AbstractDevice selectedDevice = route != null ? route.selectedDevice : null;
        masterList.postValue(currentHome.eligibleDevicesExcept(!useSelected, selectedDevice));
    }

    public LiveData<List<AbstractDevice>> getMasters() {
        return masterList;
    }

    /**
     * Tests the same condition, whether a route exists, that picks the branch in handleState.
     */
    public boolean hasSelectedMaster() {
        return getSetupData().getInstantSwitchRoute() != null;
    }

    @Override
    protected void handleState(ChooseMasterAction state, Object value1, Object value2) {
        switch (state) {
            case SelectMaster: {
                // value1 must be an AbstractDevice; any other type throws ClassCastException.
                AbstractDevice device = (AbstractDevice) value1;
                ProductContext route = getSetupData().getInstantSwitchRoute();
                // Both branches move to the same pairing step. They differ only in where the
                // chosen device is stored.
                if (route != null) {
                    route.pairingDevice = device;
                    owner.requestMoveTo(new InstantSwitchPairingStep(owner), SetupFlow.Direction.Forward);
                } else {
                    getSetupData().setSelectedProduct(device);
                    owner.requestMoveTo(new InstantSwitchPairingStep(owner), SetupFlow.Direction.Forward);
                }
                break;
            }
            case Back: {
                if (getInstantSwitchRoute() != null) {
                    owner.requestMove(SetupFlow.Direction.Backward);
                }
                else {
                    owner.showCancelDialog();
                }
                break;
            }
            case DontSeeYourProduct: {
                owner.requestMoveTo(new DontSeeProductSetup(owner), SetupFlow.Direction.Forward);
                break;
            }
        }
    }

    @Override
    void onStart() {
        screen = new FragmentISChooseMaster(this);

    }

    @Override
    boolean handleEnterState() {
        // Clearing synchronously keeps a list from an earlier entry off the screen while the
        // posted value is still pending.
        masterList.setValue(new ArrayList<>());
        postMasters();
        return true;
    }

    public enum ChooseMasterAction {
        DontSeeYourProduct,
        SelectMaster,
        Back,
    }
}
