/*
 * Runs the setup step that scans over Bluetooth for a device of the chosen product type and then
 * picks where the flow goes next. Entering starts the scan, which also sets waitingForConnection.
 * Each ON_UPDATE_EVENT checks whether the device manager reports results for that type. If so, it
 * stops the scan and does one of three things: asks the user to confirm one device, moves on to
 * the product list, or reports that nothing was found. Dialog callbacks and navigation are wrapped
 * in owner.execIfCurrent(this, ...), and cleanup stops the scan.
 */
package com.miraro.connected.setup;

import android.view.View;

import app.colors.ProductType;
import app.dialog.IdentifyProductDialog;
import app.dialog.OneButtonDialog;
import app.events.AppEvent;
import app.eventbus.Event2;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;

import java.util.List;

public class LookingForProductsStep extends SetupFlow.SetupState<LookingForProductsStep.LookingForProductsAction> {

    enum LookingForProductsAction {
        Advance,
        Back
    }

    /**
     * Only startScanning sets this. stopScanning and handleEnterState clear it. consumesEvent acts
     * only while it is true, and stopScanning clears it before the branch runs, so only the first
     * qualifying update after a scan starts leads to a decision.
     */
    private boolean waitingForConnection = false;

    public LookingForProductsStep(SetupFlow controller) {
        super(controller, StateFlags.Searching);
    }

    private void postNoProductsDialog() {
        owner.execIfCurrent(this, this::showNoProductsDialog);
    }

    private void returnToPreviousStep() {
        owner.requestMove(SetupFlow.Direction.Backward);
    }

    private void onNoProductsDismiss(View view) {
        owner.execIfCurrent(this, this::returnToPreviousStep);
    }

    private void showNoProductsDialog() {
        new OneButtonDialog(ActivityMain.getCurrentContext(), R.string.no_products_found_title,
                R.string.no_products_found_message, this::onNoProductsDismiss);
    }

    private void advanceToNextStep() {
        owner.requestMoveTo(new ProductsStep(owner), SetupFlow.Direction.Forward);
    }

    /**
     * The device is stored as primary before getPrimaryProduct is read. If the setup data then
     * yields no primary product, the user sees the no-products dialog rather than the pairing
     * step.
     */
    private void handleDeviceSelected(ProductDevice device) {
        SetupFlow.SetupContext setupData = getSetupData();
        setupData.setPrimaryDevice(device);

        if (setupData.getPrimaryProduct() != null) {
            owner.requestMoveTo(new PairAndConnectStep(owner), SetupFlow.Direction.Forward);
        } else {
            postNoProductsDialog();
        }
    }

    private void onDeviceConfirmed(ProductDevice device, View view) {
        owner.execIfCurrent(this, () -> handleDeviceSelected(device));
    }

    private void closeCurrentStep() {
        owner.requestMove(SetupFlow.Direction.Backward);
    }

    private void onDeviceDialogDismiss(View view) {
        owner.execIfCurrent(this, this::closeCurrentStep);
    }

    /**
     * A null device falls back to the no-products dialog. Confirming selects the device.
     * Dismissing moves the flow backward.
     */
    private void showDeviceDialog(ProductDevice device) {
        if (device != null) {
            new IdentifyProductDialog(device, ActivityMain.getCurrentContext(),
                    view -> onDeviceConfirmed(device, view),
                    this::onDeviceDialogDismiss
            );
        } else {
            postNoProductsDialog();
        }
    }

    private void postDeviceDialog(ProductDevice device) {
        owner.execIfCurrent(this, () -> showDeviceDialog(device));
    }

    /**
     * Both scan helpers are synchronized, so the scan call and the flag change happen together
     * relative to each other.
     */
    private synchronized void startScanning() {
        DeviceManager.getInstance().startBluetoothScan();
        waitingForConnection = true;
    }

    private synchronized void stopScanning() {
        DeviceManager.getInstance().stopScan();
        waitingForConnection = false;
    }

    @Override
    void onEnter() {
        startScanning();
    }

    @Override
    protected void handleState(LookingForProductsAction action, Object data, Object extraData) {
        switch (action) {
            case Back:
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
            default:

        }
    }

    @Override
    void onStart() {
        screen = new FragmentSetupGeneric<>(this, R.layout.fragment_looking_for_products, null,
                LookingForProductsAction.Back);
    }

    @Override
    boolean handleEnterState() {
        waitingForConnection = false;
        return true;
    }

    @Override
    void onCleanup() {
        // Stops the scan and clears the flag when the step is cleaned up, so later updates no
        // longer trigger decisions.
        stopScanning();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected boolean consumesEvent(Event2 event) {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent == null) {
            return false;
        }

        switch (appEvent) {
            case ON_UPDATE_EVENT:
                DeviceManager mgr = DeviceManager.getInstance();
                ProductType productType = getSetupData().getProductType();

                // stopScanning runs before the branch, so a second update that arrives while a
                // dialog is open is ignored.
                if (waitingForConnection && mgr.shouldRescanType(productType)) {
                    stopScanning();
                    ProductDevice device = mgr.getFirstDevice(productType);

                    if (device != null) {
                        List<ProductDevice> devices = mgr.getDevicesOfType(productType);

                        // exactly one of the two devices is an InstantSwitch: offer the other one
                        if (devices.size() == 2
                                && (devices.get(0).getProductType() == ProductType.InstantSwitch)
                                != (devices.get(1).getProductType() == ProductType.InstantSwitch)) {
                            if (devices.get(0).getProductType() == ProductType.InstantSwitch) {
                                postDeviceDialog(devices.get(1));
                            } else {
                                postDeviceDialog(devices.get(0));
                            }

                        } else if (devices.size() > 1 ||
                                device.getProductType() == ProductType.InstantSwitch) {
                            owner.execIfCurrent(this, this::advanceToNextStep);
                        } else {
                            postDeviceDialog(device);
                        }
                    } else {
                        postNoProductsDialog();
                    }
                }

                break;
        }
        // The event is never reported as consumed, even after it was handled above.
        return false;
    }
}
