/*
 * Lets the user set a custom override length with day, hour and minute pickers, starting from a
 * minute total given to newInstance. onCreateView splits that total across the three pickers.
 * Every picker change re-runs updateMinuteMinimum, so the minute picker's floor is 15 when days
 * and hours are both zero. Leaving through onBackPressed sums the pickers back into minutes, posts
 * them as CUSTOM_OVERRIDE_CHANGED on the EventBus and pops the overlay. A THERMO_OVERRIDE_CHANGED
 * event for the same device whose mode is not Off takes that same path, so the total is posted
 * then too.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.screen.BaseScreen;

import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermostatOverride.ThermostatOverrideMode;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

import java.util.concurrent.TimeUnit;

public class FragmentOverrideCustom extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Holds the starting total from newInstance. onCreateView reduces it in place to the leftover
     * minutes below one hour, so after creation it no longer holds the total.
     */
    private int minutes;


    /**
     * All three change handlers only recompute the minute floor; the picked values themselves are
     * read in onBackPressed.
     */
    private void onDaysChanged(NumberPicker picker, int oldVal, int newVal) {
        updateMinuteMinimum();
    }


    private void onHoursChanged(NumberPicker picker, int oldVal, int newVal) {
        updateMinuteMinimum();
    }


    private void onMinutesChanged(NumberPicker picker, int oldVal, int newVal) {
        updateMinuteMinimum();
    }


    private void setDaysPicker(int defaultDays) {
        IDevNumberPicker daysNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.daysNumberPicker);
        daysNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onDaysChanged(picker, oldVal, newVal));
        // The listener is set before the starting value. onCreateView still calls
        // updateMinuteMinimum itself once all three pickers hold their values.
        daysNumberPicker.setValue(defaultDays);
    }


    private void setHoursPicker(int defaultHours) {
        IDevNumberPicker hoursNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hoursNumberPicker);
        hoursNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHoursChanged(picker, oldVal, newVal));
        hoursNumberPicker.setValue(defaultHours);
    }


    private void setMinutesPicker(int defaultMinutes) {
        IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);
        minutesNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onMinutesChanged(picker, oldVal, newVal));
        minutesNumberPicker.setValue(defaultMinutes);
    }


    private void observeDeviceOff() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }


    private void updateMinuteMinimum() {
        IDevNumberPicker daysNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.daysNumberPicker);
        IDevNumberPicker hoursNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hoursNumberPicker);
        IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);

        int dayValue = daysNumberPicker.getValue();
        int hourValue = hoursNumberPicker.getValue();

        // A zero-day, zero-hour override needs at least 15 minutes
        int newMinValue = dayValue == hourValue && hourValue == 0 ? 15 : 0;
        minutesNumberPicker.setMinValue(newMinValue);
    }


    /**
     * defaultOverrideDuration is in minutes; FragmentOverrideMode passes its customMinutes here.
     */
    public static BaseScreen newInstance(AbstractDevice forDevice, int defaultOverrideDuration) {
        FragmentOverrideCustom fragment = new FragmentOverrideCustom();
        fragment.device = forDevice;
        fragment.minutes = defaultOverrideDuration;
        return fragment;
    }


    @Override
    public boolean accept(Event2 event) {
        if (isDetached()) {
            return false;
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {

                case THERMO_OVERRIDE_CHANGED:
                    AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
                    // Closes when the same device reports any mode other than Off, the opposite
                    // test from FragmentOverrideCurrent. Closing goes through onBackPressed, so
                    // the picker total is posted first.
                    if (device == eventDevice && eventDevice.getThermostatOverride().getOverrideMode() != ThermostatOverrideMode.Off) {
                        onBackPressed();
                    }
                    break;

            }
        }

        return false;
    }


    @Override
    public boolean onBackPressed() {

        IDevNumberPicker daysNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.daysNumberPicker);
        IDevNumberPicker hoursNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hoursNumberPicker);
        IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);

        int days = daysNumberPicker.getValue();
        int hours = hoursNumberPicker.getValue();
        int mins = minutesNumberPicker.getValue();

        // Sums back to minutes: 1 d 2 h 30 min gives 30 + 1440 + 120 = 1590.
        int totalMins = mins + (days * 24 * 60) + (hours * 60);
        // FragmentOverrideMode reads this int as parameter 0 and stores it as customMinutes.
        EventBus.getInstance().postWithArgs(AppEvent.CUSTOM_OVERRIDE_CHANGED, totalMins);

        NavigationController.getInstance().popOverlapFragment();
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_override_custom, null);
        observeDeviceOff();
        // The split runs on long because the TimeUnit conversions return long. For 1590 minutes:
        // days = 1, leaving 150, then hours = 2, leaving 30 in minutes.
        long minutesLong = minutes;
        int days = (int) (minutesLong / TimeUnit.DAYS.toMinutes(1));
        minutes -= (int) (days * TimeUnit.DAYS.toMinutes(1));
        minutesLong = minutes;
        int hours = (int) (minutesLong / TimeUnit.HOURS.toMinutes(1));
        minutes -= (int) (hours * TimeUnit.HOURS.toMinutes(1));
        setDaysPicker(days);
        setHoursPicker(hours);
        setMinutesPicker(minutes);
        // Applies the 15-minute floor to the starting values, for example when the total is under
        // one hour.
        updateMinuteMinimum();
        return rootView;
    }

}
