/*
 * Lets the user adjust a temperature offset for one device with a seek bar, storing and writing
 * the offset in Celsius while showing it in the device's display units. The seek bar always spans
 * the Celsius tuning limits, the side labels show the limits for the current units, and the text
 * converts the Celsius offset as a difference. Dragging updates and shows a rounded offset, and
 * the write to the tuning controller happens once when tracking stops. Offset and display-unit
 * events for the same device refresh the cached fields and rebind the affected views.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.events.ProductEvent;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermostatTuningController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.Logger;

import app.ui.util.MathUtils;
import app.units.TemperatureUnit;

import java.text.DecimalFormat;

public class FragmentOffset extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Display units only; they affect the labels and the text but never the seek bar or the stored
     * offset.
     */
    private TemperatureUnit units;
    /**
     * Offset in Celsius, as set on the seek bar and written via setOffset.
     */
    private float offset;

    private void bindRangeLabels() {
        TextView leftTextView = (TextView) rootView.findViewById(R.id.leftTextView);
        TextView rightTextView = (TextView) rootView.findViewById(R.id.rightTextView);
        // Label limits follow the display units, while the seek bar uses the Celsius limits.
        float minValue = ThermostatTuningController.TuningLimit.Min.valueFor(units);
        float maxValue = ThermostatTuningController.TuningLimit.Max.valueFor(units);
        leftTextView.setText(TemperatureUnit.format(null, minValue));
        rightTextView.setText(TemperatureUnit.format(null, maxValue));
    }

    private void bindOffsetSeekBar() {
        ValueSeekBar offsetSeekBar = (ValueSeekBar) rootView.findViewById(R.id.offsetSeekBar);
        // Celsius limits regardless of display units, so the seek bar value is always the Celsius
        // offset.
        float minValue = ThermostatTuningController.TuningLimit.Min.valueFor(TemperatureUnit.Celsius);
        float maxValue = ThermostatTuningController.TuningLimit.Max.valueFor(TemperatureUnit.Celsius);
        offsetSeekBar.setMin(minValue);
        offsetSeekBar.setMax(maxValue);

        offsetSeekBar.setValue(offset);
        offsetSeekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser) {
                if (fromUser) {
                    // The rounded value, not the raw slider position, is what onStopTracking later
                    // writes.
                    offset = MathUtils.round(value, 1);
                    Logger.log("Offset: " + offset);
                    bindOffsetText();
                }
            }

            @Override
            public void onStartTracking() {

            }

            @Override
            public void onStopTracking() {
                // A single write per drag, using the last rounded value.
                device.getTuning().setOffset(offset);
                Logger.log("Writing: " + offset);
            }
        });
    }

    private void bindOffsetText() {
        TextView offsetTextView = (TextView) rootView.findViewById(R.id.offsetTextView);
        // Converting both the offset and zero and subtracting cancels the scale's fixed shift,
        // leaving only the size of the offset. With the usual Fahrenheit conversion, 1.5 becomes
        // 34.7 minus 32, or 2.7.
        double saveValue = TemperatureUnit.convert(offset, TemperatureUnit.Celsius, units)
                - TemperatureUnit.convert(0f, TemperatureUnit.Celsius, units);
        DecimalFormat format = new DecimalFormat("0.0");
        // DecimalFormat "0.0" always shows one decimal, so 2.7 displays as 2.7° and 0 as 0.0°,
        // with no unit letter.
        offsetTextView.setText(format.format((float)saveValue) + "\u00b0");
    }

    private void observeConnectivity() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentOffset frag = new FragmentOffset();
        frag.device = device;
        // Units and offset are snapshots taken here and refreshed only by events.
        frag.units = device.getThermostatController().getTempUnits();
        frag.offset = device.getTuning().getOffset();
        return frag;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) {
            return false;
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            if (this.device == eventDevice) {
                switch (productEvent) {
                    case THERMO_TUNING_OFFSET_CHANGED:
                        // A device-side offset replaces any local value and resets the text and
                        // the seek bar.
                        offset = eventDevice.getTuning().getOffset();
                        bindOffsetText();
                        bindOffsetSeekBar();
                        break;
                    // A unit change leaves the Celsius offset untouched but re-renders the text
                    // and the labels; the seek bar is rebound too.
                    case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                        units = eventDevice.getThermostatController().getTempUnits();
                        bindOffsetText();
                        bindOffsetSeekBar();
                        bindRangeLabels();
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before the bind methods look up their views.
        rootView = inflater.inflate(R.layout.fragment_offset, null);
        observeConnectivity();
        bindOffsetText();
        bindOffsetSeekBar();
        bindRangeLabels();
        return rootView;
    }
}
