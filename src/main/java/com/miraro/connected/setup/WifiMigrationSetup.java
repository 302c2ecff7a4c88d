/*
 * Lets the user pick some of the current home's devices for the steps that follow. On entry it
 * reloads the home's device list and clears the selection, and publishes both through LiveData.
 * ToggleProduct adds a device to the selection or removes it. Next needs at least one selected
 * device; it then copies the selection into the setup data's product list and moves forward. Both
 * Next and back move the flow through execIfCurrent with this step.
 */
package com.miraro.connected.setup;

import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentHomeWifiMigration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiMigrationSetup extends SetupFlow.SetupState<WifiMigrationSetup.WifiMigrationAction> {

    /**
     * Cleared and refilled in place on each entry; productsLiveData holds this same list object.
     */
    private List<AbstractDevice> products = new ArrayList<>();
    /**
     * Changed in place by ToggleProduct, which does not set a new LiveData value.
     * selectedProductsLiveData holds this same set.
     */
    private Set<AbstractDevice> selectedProducts = new HashSet<>();
    private MutableLiveData<List<AbstractDevice>> productsLiveData = new MutableLiveData<>();
    private MutableLiveData<Set<AbstractDevice>> selectedProductsLiveData = new MutableLiveData<>();

    public WifiMigrationSetup(SetupFlow owner) {
        super(owner, StateFlags.PERMISSION);
    }

    private void migrateSelected() {
        SetupFlow.SetupContext data = getSetupData();
        // Copy the selected products
        List<AbstractDevice> devList = new ArrayList<>();
        // A new list means later toggles do not change the list handed to the setup data. Its
        // order follows HashSet iteration, not the order of selection.
        devList.addAll(selectedProducts);
        data.setProductList(devList);
        owner.requestMove(SetupFlow.Direction.Forward);
    }

    private void goBack() {
        owner.requestMove(SetupFlow.Direction.Backward);
    }

    public boolean isProductSelected(AbstractDevice device) {
        return selectedProducts.contains(device);
    }

    public LiveData<List<AbstractDevice>> getProducts() {
        return productsLiveData;
    }

    public LiveData<Set<AbstractDevice>> getSelectedProducts() {
        return selectedProductsLiveData;
    }

    @Override
    protected void handleState(WifiMigrationAction state, Object value1, Object value2) {
        switch (state) {
            case ToggleProduct: {
                // value1 must be an AbstractDevice, and membership in the set depends on that
                // type's equals and hashCode.
                AbstractDevice product = (AbstractDevice) value1;
                if (selectedProducts.contains(product)) {
                    selectedProducts.remove(product);
                }
                else {
                    selectedProducts.add(product);
                }
                break;
            }
            case Next: {
                if (selectedProducts.size() < 1) {
                    // With nothing selected, a long toast asks the user to select a device and the
                    // step stays where it is.
                    Toast.makeText(ActivityMain.getInstance(), R.string.please_select_one_device, Toast.LENGTH_LONG).show();
                }
                else {
                    owner.execIfCurrent(this, this::migrateSelected);
                }
                break;
            }
            case Back: {
                owner.execIfCurrent(this, this::goBack);
                break;
            }
        }
    }

    @Override
    void onStart() {
        screen = new FragmentHomeWifiMigration(this);
    }

    @Override
    boolean handleEnterState() {
        // Clearing first keeps a re-entry from carrying over devices or selections from an earlier
        // visit.
        products.clear();
        selectedProducts.clear();
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        products.addAll(home.devicesList());
        // setValue must be called on the main thread, so entry has to happen there.
        productsLiveData.setValue(products);
        selectedProductsLiveData.setValue(selectedProducts);
        return true;
    }

    public enum WifiMigrationAction {
        ToggleProduct,
        Next,
        Back,
    }
}
