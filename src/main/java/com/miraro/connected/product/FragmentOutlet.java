/*
 * Screen for an outlet with a built-in night light, shown as two tiles: the outlet's on/off tile
 * and a night-light tile tinted with its color. Tapping the outlet tile toggles the switch and
 * re-reads power info 1200 ms later. Tapping the night-light tile toggles only the night light,
 * and tapping its surrounding layout opens FragmentNightLight. While powerOn is true, accept
 * redraws the tiles and energy statistics for this device's events, and every event is then passed
 * to FragmentProduct. The first energy-stats draw waits for the view's first global layout pass.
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

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.LightColorFeature;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.utilities.AppUtils;
import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;

public class FragmentOutlet extends FragmentProduct
{
//----------------------------------------------------------------------------------------------------------------------
// Fields
//----------------------------------------------------------------------------------------------------------------------

    private LightColorFeature nightLight;


//----------------------------------------------------------------------------------------------------------------------
// Methods
//----------------------------------------------------------------------------------------------------------------------

    private void openNightLight(View view)
    {
        // Opens the night-light color screen for the same device as an overlay.
        FragmentNightLight fragment = FragmentNightLight.newInstance(device);

        NavigationController.getInstance().showFragmentOverlap(fragment);
    }

    /**
     * Bound to the night-light tile. Toggles nightLight, not the switch service.
     */
    private void toggleNightLight(View view)
    {
        boolean isOn = !nightLight.isOn();
        nightLight.setOn(isOn);
    }

    private void toggleLight(View view)
    {
        // Inverts the outlet's own switch state, not the night light.
        boolean isOn = !device.getOnOffControl().isOn();
        device.getOnOffControl().setOn(isOn);

        // Power info is re-read 1200 ms after the toggle so the stats can follow the change
        // without waiting for the ten-second tick. The no-argument Handler posts to the calling
        // thread's Looper.
        new Handler().postDelayed(device.getPowerInfoFeature()::readPowerInfo,1200);
    }

    private void updateNightLightType(boolean animate)
    {
        RelativeLayout nightLightRelativeLayout = rootView.findViewById(R.id.nightLightRelativeLayout);
        // Tapping the area around the tile opens the color screen, while tapping the tile itself
        // toggles the light.
        nightLightRelativeLayout.setOnClickListener(this::openNightLight);

        ViewProductType viewProductType = rootView.findViewById(R.id.nightLightViewProductType);
        // The night-light icon is tinted with nightLight's color.
        viewProductType.setAllOnIconTint(nightLight.getColor(), true);
        // Tile state comes from nightLight, the feature taken from the device in newInstance.
        viewProductType.setOnAnimated(nightLight.isOn(), animate);
        viewProductType.setOnClickListener(this::toggleNightLight);
    }

    private void updateOutletType(boolean animate)
    {
        ViewProductType viewProductType = rootView.findViewById(R.id.viewProductType);
        ImageView purpleRingImageView = rootView.findViewById(R.id.purpleRingImageView);

        // Asks the tile for its alternate image, before the category is set.
        viewProductType.setUseAlternateImage(true);
        viewProductType.setProductCategory(getDevice().getProductType());
        viewProductType.setOnAnimated(device.getOnOffControl().isOn(),animate);

        // Purple ring when the outlet is on, dark gray when off.
        if (device.getOnOffControl().isOn())
        {
            purpleRingImageView.setColorFilter(AppUtils.getAppColor(R.color.purple));
        }
        else
        {
            purpleRingImageView.setColorFilter(AppUtils.getAppColor(R.color.dark_gray));
        }

        // The listener is replaced on each redraw, not added again.
        viewProductType.setOnClickListener(this::toggleLight);
    }

    public static FragmentOutlet newInstance(AbstractDevice device)
    {
        FragmentOutlet fragment = new FragmentOutlet();
        fragment.setDevice(device);
        // The night-light feature is read once here and reused for the fragment's whole life.
        fragment.nightLight = device.getLightColorFeature();
        return fragment;
    }


//----------------------------------------------------------------------------------------------------------------------
// BaseLifecycleFragment implementation
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean accept(Event2 event)
    {

        if (isDetached())
            return false;

        // While powerOn is false, tile updates are skipped and only FragmentProduct handles the
        // event.
        if(!powerOn)
            return super.accept(event);

        AppEvent eventType = event.getEnumOfType(AppEvent.class);
        if (eventType != null)
        {
            switch (eventType)
            {
                case ON_UPDATE_EVENT_TEN_SECONDS:
                    // Asks for fresh power data every ten seconds. POWER_INFO_CHANGED then redraws
                    // the statistics.
                    device.getPowerInfoFeature().readPowerInfo();
                    break;
            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
        // Device events are matched by reference against this screen's device.
        if (productEvent != null && eventDevice == device)
        {
            switch (productEvent)
            {
                case PRODUCT_TYPE_CHANGED:
                    updateOutletType(true);
                    break;

                // A switch-service change redraws both tiles, because each reads its on/off state
                // again.
                case SWITCH_SERVICE_CHANGED:
                    updateOutletType(true);
                    updateNightLightType(true);
                    break;

                case NIGHTLIGHT_COLOR_CHANGED:
                    // A color change only needs the night-light tile redrawn with the new tint.
                    updateNightLightType(true);
                    break;

                case POWER_INFO_CHANGED:
                    updateEnergyStatsSingle();
                    break;

            }
        }

        return super.accept(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_outlet, null);

        // The first draw is not animated.
        updateOutletType(false);
        updateNightLightType(false);
        bindEnergyUsageClick();

        // One-shot listener that defers the first energy-stats draw until the view has been laid
        // out.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Skips the draw if the view has already been released before layout happened.
                if (rootView == null)
                    return;

                // The listener is removed before drawing, so it runs only for the first layout
                // pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateEnergyStatsSingle();
            }
        });

        // rootView is built and filled before FragmentProduct.onCreateView runs, and the value
        // that call returns is what this method returns.
        return super.onCreateView(inflater, container, savedInstanceState);

    }

}
