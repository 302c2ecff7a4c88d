/*
 * Shows a wall switch's on/off control and its night light row, and keeps them in step with device
 * events. newInstance stores the device and its light colour feature. onCreateView inflates the
 * layout and draws both rows without animation. accept redraws them with animation when this
 * device reports a switch, night light colour or product type change. Tapping the product icon
 * toggles the switch, tapping the night light icon toggles the light, and tapping elsewhere on the
 * night light row opens its own screen.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import app.events.ProductEvent;
import app.eventbus.Event2;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.LightColorFeature;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.utilities.AppUtils;

/**
 * Detail screen for a wall switch. nightLight is the device's light colour feature, which
 * drives the night light row.
 */
public class FragmentWallSwitch extends FragmentProduct
{
    private LightColorFeature nightLight;
    
    /**
     * Flips the feature's last known state and sends it. No view is redrawn here; the icon changes
     * once accept gets the device's event.
     */
    private void toggleNightLight(final View view)
    {
        final boolean enabled = !this.nightLight.isOn();
        this.nightLight.setOn(enabled);
    }
    
    /**
     * Same toggle pattern for the switch itself, through the device's on/off control.
     */
    private void toggleProductEnabled(final View view)
    {
        final boolean enabled = !this.device.getOnOffControl().isOn();
        this.device.getOnOffControl().setOn(enabled);
    }
    
    /**
     * animated is false on the first draw and true for event-driven redraws. The row and its icon
     * get separate listeners: the icon toggles the light and the rest of the row opens the night
     * light screen. The icon tint follows the feature's colour.
     */
    private void updateNightLight(final boolean animated)
    {
        RelativeLayout nightLightRelativeLayout = (RelativeLayout) this.rootView.findViewById(R.id.nightLightRelativeLayout);
        
        nightLightRelativeLayout.setOnClickListener(FragmentWallSwitch.this::openNightLight);
        
        ViewProductType nightLightViewProductType = (ViewProductType) this.rootView.findViewById(R.id.nightLightViewProductType);
        
        nightLightViewProductType.setAllOnIconTint(this.nightLight.getColor(), true);
        nightLightViewProductType.setOnAnimated(this.nightLight.isOn(), animated);
	
        nightLightViewProductType.setOnClickListener(FragmentWallSwitch.this::toggleNightLight);
    }
    
    /**
     * The product icon shows the device's category and on state. The ring beside it is purple when
     * on and dark gray when off.
     */
    private void updateProductType(final boolean animated)
    {
        ViewProductType viewProductType = (ViewProductType) this.rootView.findViewById(R.id.viewProductType);
        ImageView purpleRingImageView = (AppCompatImageView) this.rootView.findViewById(R.id.purpleRingImageView);
        
        
        viewProductType.setProductCategory(this.getDevice().getProductType());
        viewProductType.setOnAnimated(this.device.getOnOffControl().isOn(), animated);
        
        if (this.device.getOnOffControl().isOn())
        {
            purpleRingImageView.setColorFilter(AppUtils.getAppColor(R.color.purple));
        }
        else
        {
            purpleRingImageView.setColorFilter(AppUtils.getAppColor(R.color.dark_gray));
        }
	
        viewProductType.setOnClickListener(FragmentWallSwitch.this::toggleProductEnabled);
    }
    
    /**
     * Use this, not the constructor, because nightLight is set only here.
     */
    public static FragmentWallSwitch newInstance(final AbstractDevice device)
    {
        final FragmentWallSwitch result = new FragmentWallSwitch();
        result.setDevice(device);
        result.nightLight = device.getLightColorFeature();
        return result;
    }
    
    private void openNightLight(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentNightLight.newInstance(this.device));
    }
    
    /**
     * Returns false once detached. Only ProductEvents whose device is this same object redraw
     * anything. A switch service change redraws both rows, a colour change only the night light,
     * and a type change only the product icon. Every path after the detach check ends in
     * super.accept.
     */
    @Override
    public boolean accept(final Event2 event)
    {
        if (this.isDetached())
        {
            return false;
        }
        
        if (this.viewReady)
        {
            final ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
            
            if (productEvent != null)
            {
                AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
                
                if (this.device == eventDevice)
                {
                    switch (productEvent)
                    {
                        case SWITCH_SERVICE_CHANGED:
                            this.updateProductType(true);
                            this.updateNightLight(true);
                            break;
                        
                        case NIGHTLIGHT_COLOR_CHANGED:
                            this.updateNightLight(true);
                            break;
                        
                        case PRODUCT_TYPE_CHANGED:
                            this.updateProductType(true);
                            break;
                    }
                }
            }
            
            return super.accept(event);
        }
        else
        {
            return super.accept(event);
        }
    }
    
    /**
     * rootView is inflated and both rows are drawn without animation before super.onCreateView
     * runs, and its result is returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.fragment_wall_switch, null);
        this.updateProductType(false);
        this.updateNightLight(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
