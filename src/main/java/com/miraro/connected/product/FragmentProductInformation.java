package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.dialog.IdentifyProductDialog;
import app.screen.BaseScreen;
import app.eventbus.Event2;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

/**
 * Shows a device's identity details. The text fields are filled when the view is created and
 * filled again when the connection enters INITIALIZED.
 */
public class FragmentProductInformation extends BaseLifecycleFragment {

    /**
     * Set only by newInstance. Every method reads it without a null check, so the screen has to be
     * built through newInstance.
     */
    private AbstractDevice device;

    /**
     * Shows the identify dialog if the device's connection is reachable.
     */
    private void identifyProduct(View v) {
        // When the connection is not reachable, tapping identify does nothing.
        if (device.getConnection().isReachable()) {
            // The dialog's callback is empty, so closing the dialog triggers nothing further on
            // this screen.
            new IdentifyProductDialog(device.getConnection(), getHostContext(), (view) -> {
            });
        }
    }

    /**
     * Displays the firmware version, if it has one. Otherwise, it displays "--"
     */
    private void showFirmware() {
        TextView textView = rootView.findViewById(R.id.firmwareTextView);
        // "--" replaces only null. An empty string is shown as-is, that is, blank.
        String firmwareVersion = "--";
        if (device.getConnection().getFirmwareVersion() != null) {
            firmwareVersion = device.getConnection().getFirmwareVersion();
        }
        textView.setText(firmwareVersion);
    }

    /**
     * Displays the hardware revision, if it has one. Otherwise, it displays "--"
     */
    private void showHardware() {
        TextView textView = rootView.findViewById(R.id.hardwareTextView);
        String hardwareRevision = "--";
        if (device.getConnection().getHardwareRevision() != null) {
            hardwareRevision = device.getConnection().getHardwareRevision();
        }
        textView.setText(hardwareRevision);
    }

    /**
     * Binds the identify action to clicks on the "identify" text.
     */
    private void bindIdentifyClick() {
        TextView textView = rootView.findViewById(R.id.identifyTextView);
        textView.setOnClickListener(view -> identifyProduct(view));
    }

    /**
     * Displays the manufacturer name, if it has one. Otherwise, it displays "--"
     */
    private void showManufacturer() {
        TextView manufacturerTextView = rootView.findViewById(R.id.manufacturerTextView);
        String manufacturer = "--";
        if (device.getConnection().getManufacturer() != null) {
            manufacturer = device.getConnection().getManufacturer();
        }
        manufacturerTextView.setText(manufacturer);
    }

    /**
     * Displays the model number, if it has one. Otherwise, it displays "--"
     */
    private void showModel() {
        TextView modelTextView = rootView.findViewById(R.id.modelTextView);
        String model = "--";
        if (device.getConnection().getModel() != null) {
            model = device.getConnection().getModel();
        }
        modelTextView.setText(model);
    }

    /**
     * Displays the device name, if it has one. Otherwise, it displays "--"
     */
    private void showName() {
        TextView textView = rootView.findViewById(R.id.nameTextView);
        String name = "--";
        if (device.getDisplayName() != null) {
            name = device.getDisplayName();
        }
        textView.setText(name);
    }

    /**
     * Displays the product image for a given device.
     */
    private void showProductImage() {
        ImageView imageView = rootView.findViewById(R.id.productImageView);
        // The analytics event fires only when a cached image exists. The image resource is set in
        // both cases.
        if(device.hasCachedImage()) {
            AnalyticsLogger.trackViewShown(imageView);
        }
        imageView.setImageResource(device.getOtaImageRes());
    }

    /**
     * Displays the serial number, if it has one. Otherwise, it displays "--"
     */
    private void showSerialNumber() {
        TextView textView = rootView.findViewById(R.id.serialNumberTextView);
        String serialNumber = "--";
        if (device.getConnection().getSerialNumber() != null) {
            serialNumber = device.getConnection().getSerialNumber();
        }
        textView.setText(serialNumber);
    }

    /**
     * Observes the device's flag. If it becomes false, we leave this screen.
     */
    private void observeConnection() {
        // The observer is bound to this fragment's lifecycle. A null state is ignored, and only an
        // explicit false sends the user home.
        device.getFlagLiveData().observe(this, (present) -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    /**
     * Static constructor. Needs to be passed in a {@link AbstractDevice}.
     *
     * @return - The {@link BaseScreen} instance
     */
    public static BaseScreen newInstance(AbstractDevice device) {
        // The device goes into a field, not into the arguments Bundle.
        FragmentProductInformation fragment = new FragmentProductInformation();
        fragment.device = device;
        return fragment;
    }

    @Override
    public boolean accept(Event2 e) {
        // Events that arrive after the screen is detached are ignored, because the show methods
        // write into rootView.
        if (isScreenDetached()) {
            return false;
        }
        DeviceEvent eventType = e.getEnumOfType(DeviceEvent.class);
        ProductDevice connection = (ProductDevice) e.getParamOfType(ProductDevice.class);
        // This is a reference comparison. Only events carrying this device's own connection object
        // are handled.
        if (eventType != null && connection == device.getConnection()) {
            switch (eventType) {
                case STATE_EVENT:
                    DeviceStateListener.StateEvent stateEvent = (DeviceStateListener.StateEvent) e.getParamOfType(DeviceStateListener.StateEvent.class);
                    // When initialization finishes, the text fields are re-read, since they may
                    // have shown "--" when the view was built. The image and the click binding are
                    // not redone.
                    if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED)) {
                        showManufacturer();
                        showModel();
                        showName();
                        showSerialNumber();
                        showFirmware();
                        showHardware();
                    }
                    break;
            }
        }
        // Returns false for every event, including the ones it handled.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        // Returning true marks the back press as handled after the overlay is popped.
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root's XML layout params are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_product_information, null);
        observeConnection();
        showProductImage();
        showManufacturer();
        showModel();
        showName();
        showSerialNumber();
        showFirmware();
        showHardware();
        bindIdentifyClick();
        return rootView;
    }
}
