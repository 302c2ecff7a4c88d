/*
 * Picks a thermostat's display inactivity timeout from a wheel of sixteen choices, 30 to 180
 * seconds in steps of 10. The factory reads the current timeout in seconds, and the picker
 * preselects the choice nearest to it. When the user picks a value, its index is turned back into
 * seconds and sent to the device. A timeout event for the same device re-reads the seconds and
 * rebuilds the picker. If the device flag turns false, the app returns home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.cyritro.ui.focusable.NumberPickerView;
import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentDisplayTimeout extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * The timeout in seconds. It is read from the device in the factory and on timeout events, and
     * replaced by each pick in the picker.
     */
    private int timeoutSeconds;


    private void onTimeoutChanged(NumberPicker numberPicker, int oldVal, int newVal) {
        // Picker index i stands for 30 + 10·i seconds, so index 3 sends 60 and index 15 sends 180.
        timeoutSeconds = (newVal * 10) + 30;
        device.getDisplay().setInactivityTimeout(timeoutSeconds);
    }

    private void bindTimeoutPicker() {
        NumberPickerView numberPicker = (IDevNumberPicker) rootView.findViewById(R.id.secondsNumberPicker);
        // -1 marks that no choice has been taken yet, so the first label always becomes the
        // starting best match.
        int value = -1;
        int delta = 0;
        // Choices run from 30 seconds in steps of 10; preselect the one closest to the current timeout
        String[] labels = new String[16];
        for(int i = 0; i < labels.length; i++) {
            final int timeout = 30 + (i * 10);
            labels[i] = String.format(AppUtils.getAppString(R.string.x_seconds_capitalized), timeout);
            int difference = Math.abs(timeoutSeconds - timeout);
            // The strict less-than sends ties to the lower choice, so 45 seconds selects 40 rather
            // than 50. Values below 30 select index 0, and values above 180 select index 15.
            if((value == -1) || (difference < delta)) {
                value = i;
                delta = difference;
            }
        }
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(labels.length - 1);
        // The picker range 0–15 has exactly as many positions as there are labels.
        numberPicker.setDisplayedValues(labels);
        numberPicker.setValue(value);
        // The listener is attached after the value is set, and a rebuild replaces the earlier
        // listener.
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onTimeoutChanged(picker, oldVal, newVal));
    }

    private void observeDevice() {
        device.getFlagLiveData().observe(this, present -> {
            if(present != null) {
                // A null value is ignored. Only an explicit false sends the app home.
                if(present.booleanValue() == false) {
                    NavigationController.getInstance().returnToHome();
                }
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentDisplayTimeout fragment = new FragmentDisplayTimeout();
        fragment.device = device;
        // The device timeout need not be one of the choices. The picker shows the nearest choice,
        // but the field keeps the exact value until the user picks one.
        fragment.timeoutSeconds = fragment.device.getDisplay().getInactivityTimeout();
        return fragment;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) return false;
        Enum e = event.getEnumOfType(ProductEvent.class);
        if (e != null) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Devices are compared by reference. Timeout events for another device are ignored.
            if (this.device == eventDevice) {
                ProductEvent productEvent = (ProductEvent)e;
                switch (productEvent) {
                    case THERMO_DISPLAY_INACTIVITY_TIMEOUT_CHANGED:
                        timeoutSeconds = eventDevice.getDisplay().getInactivityTimeout();
                        bindTimeoutPicker();
                        break;
                }
            }
        }
        // Every path returns false, including the handled event.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_display_timeout, null);
        observeDevice();
        bindTimeoutPicker();
        return rootView;
    }

}
