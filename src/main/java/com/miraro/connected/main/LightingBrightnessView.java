/*
 * Builds the lighting brightness panel for a device group by inflating a layout and wiring the
 * affected products list, a brightness slider, a product preview with level text, and a
 * tap-to-hide image. A user change on the slider writes the raw slider value as the brightness of
 * each light in the group, then refreshes the preview with animation forced on. At start-up the
 * slider, preview and text all read the first light, so the group must contain at least one light.
 */
package com.miraro.connected.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.colors.DeviceCategory;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.BrightnessFeature;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.AbstractDevice;

public class LightingBrightnessView extends LinearLayout {

    private final DeviceGroup devices;

    public LightingBrightnessView(Context context, DeviceGroup devices) {
        super(context);
        this.devices = devices;
        LinearLayout.inflate(context, R.layout.view_lighting_brightness, this);
        initViews();
    }

    private void setupBrightnessSeekBar() {
        ValueSeekBar seekBar = (ValueSeekBar) findViewById(R.id.brightnessSeekBar);
        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged2(int value, boolean fromUser) {
                if (fromUser) {
                    for (AbstractDevice light : devices.getDevicesWith(DeviceCategory.Light)) {
                        // The slider value is passed through unchanged as the brightness, with no
                        // scaling.
                        light.getBrightnessFeature().setBrightness(value);
                    }
                    // The refresh reads back from the first light, so the preview and text show
                    // whatever that light reports after the write.
                    setProductTypeView(true);
                }
            }
        });
        // Index 0 is used, so at least one light must be present. The brightness is truncated to
        // an int before it positions the slider.
        seekBar.setValue((int)devices.getDevicesWith(DeviceCategory.Light).get(0).getBrightnessFeature().getBrightness());
    }

    private void setupFilterImage() {
        ImageView filterImage = (ImageView) findViewById(R.id.filterImageView);
        filterImage.setOnClickListener(view -> view.setVisibility(View.GONE));
    }

    private void setupAffectsProducts() {
        ViewAffectsProducts affectsProducts = findViewById(R.id.affectsProductsView);
        affectsProducts.updateAffectedProducts(devices, DeviceCategory.Light);
    }

    private void initViews() {
        setupAffectsProducts();
        setupBrightnessSeekBar();
        // Called with false at start-up, so the preview animates only if the first light already
        // reports itself on.
        setProductTypeView(false);
        setupFilterImage();
    }

    private void setProductTypeView(boolean animate) {
        // Every value shown here comes from the first light only, even when the group holds
        // several.
        BrightnessFeature brightnessFeature = devices.getDevicesWith(DeviceCategory.Light).get(0).getBrightnessFeature();
        TextView levelText = (TextView)findViewById(R.id.levelTextView);
        ViewProductType ivProductType = (ViewProductType) findViewById(R.id.viewProductType);
        ivProductType.setProductCategory(DeviceCategory.Light);
        ivProductType.setBrightness((int)brightnessFeature.getBrightness());
        // Animation is on when the light reports on or when the caller forces it. A user slider
        // change always forces it, even for a light that reads off.
        ivProductType.setOnAnimated(brightnessFeature.isOn() || animate, false);
        // The int cast drops any fractional part, so the text matches the whole-number value given
        // to the preview.
        levelText.setText(String.valueOf((int)brightnessFeature.getBrightness()));
    }
}
