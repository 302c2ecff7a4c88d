/*
 * Drives the control screen for a socket device with a brightness slider and a night light.
 * onCreateView inflates the layout into rootView, then binds the socket view, the brightness text,
 * the slider and the night light. accept repeats those bindings when the device reports
 * SWITCH_SERVICE_CHANGED. Clicks only change device features and the views follow through those
 * events, while a slider drag updates the device, the view and the text itself.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eventbus.Event2;
import app.events.ProductEvent;

import com.cyritro.ui.view.IDevSwitch;
import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.BrightnessFeature;
import com.miraro.connected.device.LightColorFeature;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

/**
 * Must be created through newInstance, the only place nightLight is assigned before the bind
 * methods dereference it.
 */
public class FragmentSocket extends FragmentProduct {
    private LightColorFeature nightLight;

    private void openNightLight(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentNightLight.newInstance(device));
    }

    private void toggleNightLight(View v) {
        boolean on = !nightLight.isOn();
        // Only the feature changes; the view is redrawn when SWITCH_SERVICE_CHANGED or
        // NIGHTLIGHT_COLOR_CHANGED arrives for this device.
        nightLight.setOn(on);
    }

    private void toggleSocket(View v) {
        // Flips the brightness feature's on state; bindSocket redraws the view when
        // SWITCH_SERVICE_CHANGED arrives.
        boolean on = !device.getBrightnessFeature().isOn();
        device.getBrightnessFeature().setOn(on);
    }

    private void setupBrightnessSeekBar() {
        IDevSwitch powerSwitch = rootView.findViewById(R.id.powerSwitch);

        ValueSeekBar seekBar = rootView.findViewById(R.id.brightnessSeekBar);

        // Detaching first means setting the bar to the device's brightness runs no handler; this
        // method runs again on each SWITCH_SERVICE_CHANGED.
        seekBar.setOnSeekBarChangeListener((ValueSeekBar.ValueChangeListener) null);
        seekBar.setValue((int) device.getBrightnessFeature().getBrightness());

        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged2(int progress, boolean fromUser) {
                // Only user drags write to the device; the view is then shown on without animation
                // and the text is refreshed.
                if (fromUser) {
                    device.getBrightnessFeature().setBrightness(progress);
                    ViewProductType viewProductType = rootView.findViewById(R.id.viewProductType);
                    viewProductType.setBrightness(progress);
                    viewProductType.setOnAnimated(true, false);
                    updateBrightnessText();
                }
            }

            @Override
            public void onStartTracking() {

            }
        });
    }

    private void updateBrightnessText() {
        TextView textView = rootView.findViewById(R.id.brightnessTextView);
        textView.setVisibility(View.VISIBLE);
        // The brightness is cast to int before the percent sign is added, dropping any fraction,
        // and the text is made visible on every call.
        textView.setText(((int) device.getBrightnessFeature().getBrightness()) + "%");
    }

    private void bindNightLight(boolean animate) {
        // night light
        RelativeLayout relativeLayout = rootView.findViewById(R.id.nightLightRelativeLayout);
        relativeLayout.setOnClickListener(this::openNightLight);
        ViewProductType viewProductType = rootView.findViewById(R.id.nightLightViewProductType);
        viewProductType.setAllOnIconTint(nightLight.getColor(), true);
        viewProductType.setOnAnimated(nightLight.isOn(), animate);
        viewProductType.setOnClickListener(this::toggleNightLight);
    }

    private void bindSocket(boolean animate) {
        BrightnessFeature brightnessFeature = device.getBrightnessFeature();
        ViewProductType viewProductType = rootView.findViewById(R.id.viewProductType);
        ImageView ring = rootView.findViewById(R.id.purpleRingImageView);
        viewProductType.setProductCategory(getDevice().getProductType());
        viewProductType.setBrightness((int) brightnessFeature.getBrightness());
        // The view's on state and ring color come from the on/off control: purple ring when on,
        // dark gray when off.
        viewProductType.setOnAnimated(device.getOnOffControl().isOn(), animate);
        if (device.getOnOffControl().isOn()) {
            ring.setColorFilter(AppUtils.getAppColor(R.color.purple));
        } else {
            ring.setColorFilter(AppUtils.getAppColor(R.color.dark_gray));
        }
        viewProductType.setOnClickListener(this::toggleSocket);
    }

    public static FragmentSocket newInstance(AbstractDevice device) {
        FragmentSocket fragmentSocket = new FragmentSocket();
        fragmentSocket.setDevice(device);
        fragmentSocket.nightLight = device.getLightColorFeature();
        return fragmentSocket;
    }

    @Override
    public boolean accept(Event2 event) {
        // Make sure fragment hasn't been detached before processing events
        if (isDetached()) {
            return false;
        }

        // While powerOn is false only the parent handles the event.
        if (!powerOn) {
            return super.accept(event);
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            // Compared by identity, so events for any other device object are skipped here but
            // still passed to the parent.
            if (device == eventDevice) {
                switch (productEvent) {
                    case SWITCH_SERVICE_CHANGED:
                        Logger.log("Switch service changed: " + device.getBrightnessFeature().isOn());
                        // The text, the slider, the socket view and the night light are all
                        // refreshed from the device's new state.
                        updateBrightnessText();
                        setupBrightnessSeekBar();
                        bindSocket(true);
                        bindNightLight(true);
                        break;
                    case NIGHTLIGHT_COLOR_CHANGED:
                        bindNightLight(true);
                        break;
                }
            }
        }

        // Delegate to parent
        return super.accept(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_socket, null);
        // Everything is bound against the freshly inflated rootView before the parent's
        // onCreateView is called.
        bindSocket(false);
        updateBrightnessText();
        setupBrightnessSeekBar();
        bindNightLight(false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
