/*
 * Keeps one HSV color in a three-element array and wires three controls to it: a hue slider writes
 * index 0, a saturation seek bar index 1 and a brightness seek bar index 2. Each edit recolors the
 * preview circles through Color.HSVToColor and then calls onColorChanged, which subclasses
 * override to react. setHsv must run after rootView is inflated, because it looks up each control
 * there and seeds it from the array before attaching listeners.
 */
package com.miraro.connected.product;

import android.graphics.Color;
import android.widget.ImageView;

import app.ui.util.MathUtils;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.view.ViewColorSlider;

abstract class FragmentColorPicker extends BaseLifecycleFragment {

    /**
     * Holds hue in degrees at index 0 and saturation and value in 0 to 1 at indexes 1 and 2, the
     * layout Color.HSVToColor expects; setHsv replaces this array with the caller's own.
     */
    float[] hsv = new float[3];

    private void initBrightnessSlider() {
        ValueSeekBar vsb = (ValueSeekBar) rootView.findViewById(R.id.brightnessSeekBar);
        // Detaching first keeps the setValue below from reaching a listener left over from an
        // earlier setHsv.
        vsb.setOnSeekBarChangeListener((ValueSeekBar.ValueChangeListener) null);
        // The seek bar works in whole percent, so a value of 0.57 shows as 57.
        vsb.setValue(Math.round(hsv[2] * 100.0f));
        vsb.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onStartTracking() {
            }

            @Override
            public void onValueChanged(float value, boolean fromUser) {
                // Maps the percent back to the 0 to 1 range, so 57 becomes 0.57 before the preview
                // is redrawn.
                hsv[2] = MathUtils.roundToDecimals(value / 100f, 2);
                updateCircleColor();
                updateSaturationCircle();
                onColorChanged(fromUser);
            }

            @Override
            public void onStopTracking() {
            }
        });
    }

    private void updateCircleColor() {
        ImageView circleImageView = (ImageView) rootView.findViewById(R.id.circleImageView);
        if (circleImageView != null) {
            int themeColor = Color.HSVToColor(hsv);
            circleImageView.setColorFilter(themeColor);
        }
    }

    private void updateSaturationCircle() {
        ImageView rightSaturationCircleImageView = (ImageView) rootView.findViewById(R.id.rightSaturationCircleImageView);
        int color = Color.HSVToColor(hsv);
        rightSaturationCircleImageView.setColorFilter(color);
    }

    private void initSaturationSlider() {
        ValueSeekBar vsb = (ValueSeekBar) rootView.findViewById(R.id.saturationSeekBar);
        vsb.setOnSeekBarChangeListener((ValueSeekBar.ValueChangeListener) null);
        vsb.setValue(Math.round(hsv[1] * 100.0f));
        vsb.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onStartTracking() {
            }

            @Override
            public void onValueChanged(float value, boolean fromUser) {
                hsv[1] = MathUtils.roundToDecimals(value / 100f, 2);
                updateCircleColor();
                updateSaturationCircle();
                onColorChanged(fromUser);
            }

            @Override
            public void onStopTracking() {
            }
        });
    }

    private void initHueSlider() {
        final ViewColorSlider viewColorSlider = (ViewColorSlider) rootView.findViewById(R.id.viewColorSlider);
        viewColorSlider.setOnScrollListener(null);
        // The cast truncates, so a hue of 210.7 seeds the slider at 210.
        viewColorSlider.setHue((int) hsv[0]);
        viewColorSlider.setContentDescription(hsv);
        viewColorSlider.setOnScrollListener(new ViewColorSlider.HueScrollListener() {
            @Override
            public void onHueSettled(float hue) {
                // The content description is refreshed only once the hue settles, not on every
                // scroll step.
                viewColorSlider.setContentDescription(hsv);
            }

            @Override
            public void onHueScrolling(float hue) {

                hsv[0] = hue;

                // With this guard, scroll callbacks that arrive without a view still store the hue
                // and notify the subclass.
                if (rootView != null) {
                    updateCircleColor();
                    updateSaturationCircle();
                }

                onColorChanged(true);
            }
        });
    }

    int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns a copy, so callers cannot change the picker's color without going through setHsv.
     */
    float[] getHsv() {
        float[] copy = new float[3];
        System.arraycopy(hsv, 0, copy, 0, 3);
        return copy;
    }

    /**
     * Stores the array itself rather than a copy, so later slider edits write straight into the
     * caller's array.
     */
    void setHsv(float[] hsv) {
        this.hsv = hsv;
        initHueSlider();
        initBrightnessSlider();
        initSaturationSlider();
        updateCircleColor();
        updateSaturationCircle();
    }

    // Hook for subclasses, called whenever the picked color changes.
    void onColorChanged(boolean fromUser) {

    }
}
