/*
 * Drives the control screen for an on/off switch device with a night light and energy figures.
 * onCreateView inflates the layout, binds the switch view and night light, and refreshes the
 * energy figures once after the first layout. accept redraws the views from this device's events.
 * Power info is requested 1.2 seconds after each tap on the switch and on every ten-second app
 * update, and POWER_INFO_CHANGED refreshes the figures.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.eventbus.Event2;
import app.events.AppEvent;
import app.events.ProductEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.LightColorFeature;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

/**
 * Must be created through newInstance, the only place nightLight is assigned.
 */
public class FragmentSwitch extends FragmentProduct {
    private LightColorFeature nightLight;

    private void openNightLight(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentNightLight.newInstance(device));
    }

    private void toggleNightLight(View v) {
        boolean on = !nightLight.isOn();
        // Only the feature changes; the view is redrawn when accept receives
        // SWITCH_SERVICE_CHANGED or NIGHTLIGHT_COLOR_CHANGED for this device.
        nightLight.setOn(on);
    }

    private void toggleSwitch(View v) {
        boolean on = !device.getOnOffControl().isOn();
        // The view is not redrawn here; bindSwitch runs again when SWITCH_SERVICE_CHANGED arrives.
        device.getOnOffControl().setOn(on);

        // Request a fresh state 1.2 seconds later
        Handler handler = new Handler();
        handler.postDelayed(device.getPowerInfoFeature()::readPowerInfo, 1200);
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

    private void bindSwitch(boolean animate) {
        ViewProductType viewProductType = rootView.findViewById(R.id.viewProductType);
        ImageView ring = rootView.findViewById(R.id.purpleRingImageView);
        viewProductType.setProductCategory(getDevice().getProductType());
        viewProductType.setOnAnimated(device.getOnOffControl().isOn(), animate);
        // Ring is purple while the switch is on and dark gray while off.
        if (device.getOnOffControl().isOn()) {
            ring.setColorFilter(AppUtils.getAppColor(R.color.purple));
        } else {
            ring.setColorFilter(AppUtils.getAppColor(R.color.dark_gray));
        }
        viewProductType.setOnClickListener(this::toggleSwitch);
    }

    public static FragmentSwitch newInstance(AbstractDevice device) {
        FragmentSwitch fragmentSwitch = new FragmentSwitch();
        fragmentSwitch.setDevice(device);
        fragmentSwitch.nightLight = device.getLightColorFeature();
        return fragmentSwitch;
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


        // The ten-second update carries no device, so each one re-reads this device's power info
        // while the fragment is attached and powerOn is true.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case ON_UPDATE_EVENT_TEN_SECONDS:
                    device.getPowerInfoFeature().readPowerInfo();
                    break;
            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            // Compared by identity, so events for any other device object are skipped here but
            // still reach the parent.
            if (device == eventDevice) {
                switch (productEvent) {
                    // A product type change redraws only the switch view, whose category is taken
                    // from the product type.
                    case PRODUCT_TYPE_CHANGED:
                        bindSwitch(true);
                        break;
                    case SWITCH_SERVICE_CHANGED:
                        bindSwitch(true);
                        bindNightLight(true);
                        break;
                    case NIGHTLIGHT_COLOR_CHANGED:
                        bindNightLight(true);
                        break;
                    case POWER_INFO_CHANGED:
                        // Uses updateEnergyStatsSingle, the same refresh as after the first
                        // layout.
                        updateEnergyStatsSingle();
                        break;
                }
            }
        }

        // Delegate to parent
        return super.accept(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_switch, null);
        bindSwitch(false);
        bindNightLight(false);
        // energy usage
        bindEnergyUsageClick();

        // Refresh the energy stats once after the first layout pass
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (rootView != null) {
                            // The listener removes itself on the first layout so the stats refresh
                            // once; the null check skips it if rootView has been cleared.
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            updateEnergyStatsSingle();
                        }
                    }
                });

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
