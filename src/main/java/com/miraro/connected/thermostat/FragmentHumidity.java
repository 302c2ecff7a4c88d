/*
 * Shows current humidity and lets the user drag a seek bar to set the target humidity for one
 * device. createView reads both values from the thermostat controller and caches them in fields.
 * While dragging, only user-originated changes update the cached target and its text, and the
 * target is written to the controller once when tracking stops. Humidity events for the same
 * device refresh the matching field and views, and a false flag LiveData value returns home.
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
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

public class FragmentHumidity extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Holds the drag value between onValueChanged and onStopTracking, so the write sends the last
     * value seen.
     */
    private float targetHumidity;
    private float currentHumidity;

    private void bindCurrentHumidity() {
        TextView currentHumidityTextView = (TextView) rootView.findViewById(R.id.currentHumidityTextView);
        // The cast truncates: 45.9 displays as 45%.
        String currentHumidityWithPercent = (int) currentHumidity + "%";
        currentHumidityTextView.setText(currentHumidityWithPercent);
    }

    private void bindTargetSeekBar() {
        ValueSeekBar targetHumiditySeekBar = (ValueSeekBar) rootView.findViewById(R.id.targetHumiditySeekBar);
        // The same truncation applies to the seek bar's starting value.
        targetHumiditySeekBar.setValue((int) targetHumidity);
        targetHumiditySeekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser) {
                // Only user-originated changes update the target; any call with fromUser false
                // leaves it alone.
                if (fromUser) {
                    targetHumidity = value;
                    bindTargetText();
                }
            }

            @Override
            public void onStartTracking() {

            }

            @Override
            public void onStopTracking() {
                // One write per drag, carrying the last captured value; the controller is not
                // touched during the drag.
                device.getThermostatController().setTargetHumidity(targetHumidity);
            }
        });
    }

    private void bindTargetText() {
        TextView targetHumidityTextView = (TextView) rootView.findViewById(R.id.targetHumidityTextView);
        String targetHumidityWithPercent = (int) targetHumidity + "%";
        targetHumidityTextView.setText(targetHumidityWithPercent);
    }

    private void observeConnectivity() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentHumidity frag = new FragmentHumidity();
        frag.device = device;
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
                    case THERMO_CURRENT_HUMIDITY_CHANGED:
                        currentHumidity = eventDevice.getThermostatController().getCurrentHumidity();
                        bindCurrentHumidity();
                        break;
                    case THERMO_TARGET_HUMIDITY_CHANGED:
                        // A target change from the device replaces the local value and resets both
                        // the text and the seek bar.
                        targetHumidity = eventDevice.getThermostatController().getTargetHumidity();
                        bindTargetText();
                        bindTargetSeekBar();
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
        rootView = inflater.inflate(R.layout.fragment_humidity, null);
        observeConnectivity();
        // Loaded here rather than in newInstance, so the values are current each time the view is
        // created.
        currentHumidity = device.getThermostatController().getCurrentHumidity();
        targetHumidity = device.getThermostatController().getTargetHumidity();
        bindCurrentHumidity();
        bindTargetText();
        bindTargetSeekBar();
        return rootView;
    }
}
