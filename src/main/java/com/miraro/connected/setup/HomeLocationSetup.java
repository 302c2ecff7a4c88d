/*
 * Runs the step where the user sets or declines an address for the current home. handleDirection
 * decides whether the step is shown and captures the home's address at that moment. Setting an
 * address writes it to the home and reports to clearPending whether an address was newly added,
 * compared with that captured value. Declining clears the address and moves forward.
 */
package com.miraro.connected.setup;

import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.energy.FragmentHomeLocation;
import com.miraro.connected.energy.PlaceAddress;
import com.miraro.connected.utilities.AppUtils;

public class HomeLocationSetup extends SetupFlow.SetupState<HomeLocationSetup.HomeLocationAction> {

    /**
     * Snapshot of the home's address, taken in handleDirection before the user can change it.
     * SetHomeLocation compares the new address against it.
     */
    private PlaceAddress homeLocation;

    public HomeLocationSetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    /**
     * False only in HomeLocationOnly mode.
     */
    public boolean isHomeLocationRequired() {
        return owner.getSetupMode() != SetupFlow.SetupMode.HomeLocationOnly;
    }

    @Override
    protected void handleState(HomeLocationAction state, Object value1, Object value2) {
        switch (state) {
            case Forward: {
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            case Back: {
                owner.requestMove(SetupFlow.Direction.Backward);
                // Going back never counts as adding an address, so false is passed.
                getSetupData().clearPending(false);
                break;
            }
            case Whoopsie: {
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            case DoNotAddMyHomeLocation: {
                // A missing registry or home means the address is not cleared, but the flow still
                // moves forward.
                DeviceRegistry manager = DeviceRegistry.getInstance();
                Home home = null;
                if (manager != null) {
                    home = manager.getCurrentHome();
                }
                if (home != null) {
                    home.setAddress(null);
                }
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            // This action does not move the flow; it only stores the address and clears the
            // pending state.
            case SetHomeLocation: {
                PlaceAddress address = (PlaceAddress) value1;
                DeviceRegistry.getInstance().getCurrentHome().setAddress(address);
                boolean hadAddress = (homeLocation != null && !homeLocation.isEmpty());
                boolean hasAddress = (address != null && !address.isEmpty());
                // Example: no address at entry and a non-empty new one gives true. Replacing an
                // existing address, or clearing one, gives false.
                boolean added = !hadAddress && hasAddress;
                getSetupData().clearPending(added);
                break;
            }
        }
    }

    @Override
    void onStart() {
        screen = new FragmentHomeLocation(this, owner.getSetupMode() == SetupFlow.SetupMode.HomeLocationOnly);
    }

    @Override
    boolean handleDirection(SetupFlow.Direction direction) {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        homeLocation = home.getAddress();
        if (direction == SetupFlow.Direction.Forward) {
            if (owner.getSetupMode() == SetupFlow.SetupMode.HomeLocationOnly) {
                return true;
            }
            // getAddress must not return null here, since isEmpty is called on it directly.
            // Example: outside HomeLocationOnly mode, a home that already has an address skips
            // this step when moving forward.
            if (home.getAddress().isEmpty() && AppUtils.isPlacesSupported()) {
                return true;
            }
            return false;
        }
        // Any direction other than Forward always shows the step.
        return true;
    }

    public enum HomeLocationAction {
        Forward,
        SetHomeLocation,
        DoNotAddMyHomeLocation,
        Back,
        Whoopsie,
    }
}
