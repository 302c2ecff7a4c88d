/*
 * Screen for an outdoor switch: a toggle tile with a ring colored by the on/off state, plus energy
 * statistics from FragmentProduct. onCreateView draws the tile without animation and shows the
 * energy stats before delegating to the base class. Afterwards accept redraws the tile on
 * product-type and switch events for this device. While powerOn is true, the ten-second tick
 * triggers a power-info read and POWER_INFO_CHANGED redraws the statistics. Tapping the tile only
 * writes the inverted state to the device.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.utilities.AppUtils;
import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;

public class FragmentOutdoorSwitch extends FragmentProduct{
    /**
     * Redraws the tile from the device's current on/off state. animate is false for the first draw
     * and true for event-driven redraws.
     */
    private void updateProductType(boolean animate)
    {
        ViewProductType viewProductType = rootView.findViewById(R.id.viewProductType);
        ImageView purpleRingImageView = rootView.findViewById(R.id.purpleRingImageView);
        viewProductType.setProductCategory(getDevice().getProductType());
        viewProductType.setOnAnimated(device.getOnOffControl().isOn(), animate);

        // Purple ring when on, dark gray when off.
        if (device.getOnOffControl().isOn())
        {
            purpleRingImageView.setColorFilter(AppUtils.getAppColor(R.color.purple));
        }
        else
        {
            purpleRingImageView.setColorFilter(AppUtils.getAppColor(R.color.dark_gray));
        }

        // The listener is replaced on each redraw, not added again.
        viewProductType.setOnClickListener(this::toggleSwitch);
    }

    public static FragmentOutdoorSwitch newInstance(AbstractDevice device)
    {
        FragmentOutdoorSwitch fragment = new FragmentOutdoorSwitch();
        // The device goes through setDevice, defined in FragmentProduct.
        fragment.setDevice(device);
        return fragment;
    }

    /**
     * Writes the inverse of the current state and draws nothing. The tile is redrawn only by the
     * SWITCH_SERVICE_CHANGED branch in accept.
     */
    private void toggleSwitch(View view)
    {
        boolean isOn = !device.getOnOffControl().isOn();
        device.getOnOffControl().setOn(isOn);
    }



//----------------------------------------------------------------------------------------------------------------------
// BaseLifecycleFragment implementation
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean accept(Event2 event)
    {
        if (isDetached())
            return false;

        // While powerOn is false, all handling here is skipped and the event goes straight to
        // FragmentProduct.
        if(!powerOn)
            return super.accept(event);

        AppEvent eventType = event.getEnumOfType(AppEvent.class);

        if (eventType != null)
        {
            switch (eventType)
            {
                case ON_UPDATE_EVENT_TEN_SECONDS:
                    // Asks for fresh power data every ten seconds. The stats are redrawn in the
                    // POWER_INFO_CHANGED branch.
                    device.getPowerInfoFeature().readPowerInfo();
                    break;
            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);

        if (productEvent != null)
        {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Device events are matched by reference against this screen's device.
            if (device == eventDevice)
            {
                switch (productEvent)
                {
                    case PRODUCT_TYPE_CHANGED:
                        updateProductType(true);
                        break;
                    case SWITCH_SERVICE_CHANGED:
                        updateProductType(true);
                        break;
                    case POWER_INFO_CHANGED:
                        updateEnergyStatsSingle();
                        break;
                }
            }
        }

        // Events handled here are still passed to FragmentProduct afterwards.
        return super.accept(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is set and filled before FragmentProduct.onCreateView runs, and the value that
        // call returns is what this method returns.
        rootView = inflater.inflate(R.layout.fragment_outdoor_switch, null);

        updateProductType(false);
        updateEnergyStatsSingle();
        bindEnergyUsageClick();

        return super.onCreateView(inflater,container, savedInstanceState);
    }

}
