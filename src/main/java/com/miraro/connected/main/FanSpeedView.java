/*
 * Builds the fan speed panel for a device group by inflating a layout, then wiring three parts in
 * order: the affected products list, a level slider and a tap-to-hide image. When the user moves
 * the slider, the chosen level is turned into a speed percent and sent to each fan the group
 * returns. The slider's starting position is worked the other way, from the first fan's current
 * percent back to a level through levelForPercent.
 */
package com.miraro.connected.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.colors.FanSpeed;
import app.colors.DeviceCategory;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.AbstractDevice;

public class FanSpeedView extends LinearLayout {

    private final DeviceGroup devices;

    public FanSpeedView(Context context, DeviceGroup devices) {
        super(context);
        this.devices = devices;
        LinearLayout.inflate(context, R.layout.view_group_fan_speed, this);
        setupViews();
    }

    private void setupSeekBar() {
        ValueSeekBar seekBar = (ValueSeekBar) findViewById(R.id.segmentedSliderSeekBar);
        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged2(int value, boolean fromUser) {
                // Only changes flagged fromUser reach the fans, so positioning the slider from
                // code does not write speeds back.
                if (fromUser) {
                    for (AbstractDevice fan : devices.getDevicesWith(DeviceCategory.Fan)) {
                        // A level matching none of Low, Medium or High leaves the percent at 0, so
                        // every fan is sent speed 0.
                        int speedPercent = 0;
                        if (value == FanSpeed.Low.getLevel()) { speedPercent = FanSpeed.Low.getPercent(); }
                        else if (value == FanSpeed.Medium.getLevel()) { speedPercent = FanSpeed.Medium.getPercent(); }
                        else if (value == FanSpeed.High.getLevel()) { speedPercent = FanSpeed.High.getPercent(); }
                        fan.getFanController().setSpeed(speedPercent);
                    }
                }
            }
        });
        // Reads only index 0, so the group must hold at least one fan. The slider reflects that
        // first fan even when the others run at other speeds.
        seekBar.setValue(levelForPercent((int)devices.getDevicesWith(DeviceCategory.Fan).get(0).getFanController().getSpeedPercent()));
    }

    // Maps a speed percent to the nearest slider level. A percent near none of Low, Medium or High gives 0.
    private static int levelForPercent(int percent) {
        // Speeds are tried in enum declaration order and the first one within 16 points wins. A
        // difference of exactly 17 does not match.
        for (FanSpeed speed : FanSpeed.values()) {
            if (Math.abs(percent - speed.getPercent()) < 17) { return speed.getLevel(); }
        }
        return 0;
    }

    private void setupFilterImage() {
        ImageView filterImage = (ImageView) findViewById(R.id.filterImageView);
        // Tapping hides the image itself, and nothing here shows it again.
        filterImage.setOnClickListener(view -> view.setVisibility(View.GONE));
    }

    private void setupAffectsProducts() {
        ViewAffectsProducts affectsProducts = findViewById(R.id.affectsProductsView);
        affectsProducts.updateAffectedProducts(devices, DeviceCategory.Fan);
    }

    private void setupViews() {
        // The slider listener is attached before its initial value is set, and the fromUser guard
        // keeps that first set from driving the fans.
        setupAffectsProducts();
        setupSeekBar();
        setupFilterImage();
    }
}
