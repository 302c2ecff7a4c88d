/*
 * Lets the user name, picture and categorise one device during setup. Actions from the screen
 * write straight onto the device held by this step. nameLiveData mirrors the latest name for
 * observers. Entering seeds it with the device's display name, unless setup was skipped, in which
 * case handleEnterState returns false and does not seed it.
 */
package com.miraro.connected.setup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.colors.DeviceCategory;

import com.miraro.connected.device.AbstractDevice;

public class NameProductStep extends SetupFlow.SetupState<NameProductStep.NameProductAction> {
    /**
     * Updated with postValue, so observers see new names asynchronously.
     */
    private final MutableLiveData<String> nameLiveData = new MutableLiveData<>();

    private final AbstractDevice product;

    enum NameProductAction {
        SetName,
        SetImageResourceStringId,
        SetProductCategory,
        ResetProductCategoryToDefault,
        Forward,
        Back
    }

    public NameProductStep(SetupFlow controller, AbstractDevice product) {
        super(controller, StateFlags.Configuring);
        this.product = product;
    }

    public LiveData<String> nameLiveData() {
        return nameLiveData;
    }

    @Override
    protected void handleState(NameProductAction action, Object data, Object extraData) {

        switch (action) {
            case SetName:
                // data must be a String here, or the cast throws.
                String name = (String)data;
                product.setCustomName(name);
                nameLiveData.postValue(name);
                break;

            case SetImageResourceStringId:
                String imageId = (String)data;
                product.setRectangleImageId(imageId);
                // The image id is also recorded in the setup context as the room for this product.
                getSetupData().putRoomFor(product, imageId);
                break;

            case SetProductCategory:
                product.setProductType((DeviceCategory)data);
                break;

            case ResetProductCategoryToDefault:
                product.resetProductType();
                break;

            case Forward:
                owner.requestMove(SetupFlow.Direction.Forward);
                break;

            case Back:
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
        }
    }

    @Override
    void onStart() {
        screen = FragmentNameYourProduct.newInstance(this);
    }

    @Override
    public AbstractDevice getProduct() {
        return product;
    }

    @Override
    boolean handleEnterState() {
        // Returns false without touching nameLiveData when setup is marked as skipped.
        if(getSetupData().isSkipped())
            return false;
        nameLiveData.postValue(getProduct().getDisplayName());
        return true;
    }
}
