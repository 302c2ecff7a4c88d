/*
 * Lets the user choose a filter lifetime in hours from a collapsible number picker and writes each
 * pick to the device's filter monitor. newInstance seeds durationHours from the monitor, and
 * createView shows it via bindDuration. createView also builds the picker via bindHoursPicker,
 * which selects the label closest to that value. A pick converts the picker index back to hours,
 * updates the text and writes at once, and a lifetime-changed event for the same device reloads
 * durationHours and rebuilds both views. Tapping the duration row expands or collapses the picker.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.events.ProductEvent;

import com.cyritro.ui.focusable.NumberPickerView;
import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentFilterLifetime extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Lifetime in hours shown in the text; kept in step with the picker through the index mapping
     * in onHoursPicked.
     */
    private int durationHours;
    /**
     * Starts false on each new fragment, so the first tap expands; it is the only record of the
     * panel's state and flips on every toggle.
     */
    private boolean hoursExpanded;

    private void toggleHours(LinearLayout hoursLinearLayout, View view) {
        if (hoursExpanded) {
            AppUtils.collapseView(hoursLinearLayout, 500, 0);
        } else {
            AppUtils.expandView(hoursLinearLayout, 500, 171);
        }
        hoursExpanded = !hoursExpanded;
    }

    private void onHoursPicked(NumberPicker picker, int oldVal, int newVal) {
        // Inverse of the label mapping in bindHoursPicker: index 0 gives (0 + 2) * 50 = 100 hours,
        // index 18 gives (18 + 2) * 50 = 1000.
        durationHours = ((newVal + 2) * 50);
        bindDuration();
        // Written on every value change, so scrolling through several entries sends several
        // writes.
        device.getFilterMonitor().setFilterLifetime(durationHours);
    }

    private void bindDuration() {
        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.durationRelativeLayout);
        LinearLayout hoursLayout = (LinearLayout) rootView.findViewById(R.id.hoursLinearLayout);
        // The listener is attached again on each bind and captures the hours layout for the
        // toggle.
        relativeLayout.setOnClickListener((view) -> toggleHours(hoursLayout, view));

        TextView textView = (TextView) rootView.findViewById(R.id.durationTextView);
        // String.format here uses the default locale.
        textView.setText(String.format(AppUtils.getAppString(R.string.x_hours_capitalized), durationHours));
    }

    private void bindHoursPicker() {
        NumberPickerView numberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hoursNumberPicker);

        int delta = 50;

        // Hour labels from 100 to 1000 in steps of 50
        int size = 1000 / 50;
        // size is 20 and the array holds 19 entries; starting at 2 * delta = 100, the last label
        // is 100 + 18 * 50 = 1000.
        String[] hours = new String[size - 1];
        int startVal = 2 * delta;
        int initialVal = 0;
        int difference = Integer.MAX_VALUE;
        int betweenVal = 0;

        // Fill the labels and pick the entry closest to the current lifetime
        for (int i = 0; i < hours.length; i++, startVal += delta) {
            hours[i] = String.format(AppUtils.getAppString(R.string.x_hours_capitalized), startVal);
            betweenVal = Math.abs(durationHours - startVal);
            // Strict less-than keeps the earlier entry on ties: a lifetime of 125 is 25 from both
            // 100 and 150 and selects index 0. A value below 100 or above 1000 selects the nearest
            // end.
            if (difference == Integer.MAX_VALUE || betweenVal < difference) {
                difference = betweenVal;
                initialVal = i;
            }
        }

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(hours.length - 1);
        numberPicker.setDisplayedValues(hours);
        numberPicker.setValue(initialVal);
        // Every rebuild replaces the displayed values, the position and the listener.
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHoursPicked(picker, oldVal, newVal));
    }

    private void observeConnectivity() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentFilterLifetime frag = new FragmentFilterLifetime();
        frag.device = device;
        frag.durationHours = device.getFilterMonitor().getFilterLifetime();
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
                    case THERMO_FILTER_LIFETIME_CHANGED:
                        // Read from the event's device, which is this.device by the check above.
                        durationHours = eventDevice.getFilterMonitor().getFilterLifetime();
                        bindDuration();
                        // Rebuilding the picker moves it to the entry closest to the new lifetime.
                        bindHoursPicker();
                        break;
                    default:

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
        rootView = inflater.inflate(R.layout.fragment_filter_lifetime, null);
        observeConnectivity();
        bindDuration();
        bindHoursPicker();
        return rootView;
    }
}
