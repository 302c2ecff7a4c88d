/*
 * Setup-flow state that lets the user pick a product type. handleEnterState fills the deviceTypes
 * LiveData with the supported types, the screen built in onStart reads it through getDeviceTypes,
 * and user actions come back through handleState. Choosing a type normally stores it in the shared
 * setup data and moves the flow forward. An Instant Switch needs an eligible registered device
 * first, and a Voice Switch hands off to another app instead.
 */
package com.miraro.connected.setup;

import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.colors.ProductType;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentShop;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeStep extends SetupFlow.SetupState<DeviceTypeStep.DeviceTypeAction> {

    public DeviceTypeStep(SetupFlow owner) {
        super(owner, StateFlags.CHOICE);
    }

    public enum DeviceTypeAction {
        SelectDeviceType, ShowISDontSeeProduct, OpenShop, Back
    }
    /**
     * Holds the filtered type list, which is replaced on each handleEnterState.
     */
    private final MutableLiveData<List<ProductType>> deviceTypes = new MutableLiveData<>();


    @Override
    void onStart() {
        screen = new FragmentChooseDeviceType(this);
    }


    @Override
    boolean handleEnterState() {
        List<ProductType> types = new ArrayList<>();
        for(ProductType type : ProductType.values()) {
            // A type is kept when isSupported is true, except that InstantSwitch is dropped while
            // the flow is in InitialSetup mode; in any other mode it stays if supported.
            if (owner.getSetupMode() != SetupFlow.SetupMode.InitialSetup || type != ProductType.InstantSwitch) {
                if (type.isSupported()) {
                    types.add(type);
                }
            }
        }

        deviceTypes.setValue(types);
        return true;
    }

    public LiveData<List<ProductType>> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * Dialog callback that goes through enter, so the ShowISDontSeeProduct case of handleState
     * handles it.
     */
    private void onDontSeeProductClick(View view) {
        enter(DeviceTypeAction.ShowISDontSeeProduct);
    }

    @Override
    protected void handleState(DeviceTypeAction state, Object param1, Object param2) {
        switch(state) {
            case SelectDeviceType:
                //----- param1 contains the device type that was selected
                ProductType productType = (ProductType) param1;

                //----- Make sure there is a switch registered before allowing this option
                if (productType == ProductType.InstantSwitch) {
                    // With zero eligible devices the dialog is shown, and break leaves the product
                    // type unset and the flow where it is; the dialog's lambda listener leads to
                    // the don't-see-product step.
                    if (DeviceRegistry.getInstance().getCurrentHome().eligibleDevices(true).size() < 1) {
                        new TwoButtonDialog(ActivityMain.getCurrentContext(),
                                R.string.cannot_add_instant_switch,
                                R.string.cannot_add_is_description,
                                null,
                                view -> onDontSeeProductClick(view)).withCancelText(ActivityMain.getCurrentContext().getString(R.string.more_info));

                        break;
                    }
                } else if (productType == ProductType.VoiceSwitch) {
                    // A Voice Switch is neither stored nor advanced; the step stays put after
                    // handing off to AppUtils.launchApp.
                    AppUtils.launchApp("com.cyritro.instinct", "market://details?id=" + "com.cyritro.instinct");
                    break;
                }
                getSetupData().setProductType(productType);
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            case ShowISDontSeeProduct:
                owner.requestMoveTo(new DontSeeProductSetup(owner), SetupFlow.Direction.Forward);
                break;
            case OpenShop:
                owner.requestMoveTo(new SSExternalOverride(owner, FragmentShop.newInstance()), SetupFlow.Direction.Up);
                break;
            case Back:
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
        }
    }
}
