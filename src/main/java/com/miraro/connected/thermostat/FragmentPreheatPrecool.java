/*
 * Lets the user pick the device's recovery rate from seven minute values, 0 to 90 in 15-minute
 * steps. minuteValues, layoutIds and radioIds are parallel arrays, so one index names a value, a
 * row and a radio button. On creation, and on each THERMO_TUNING_RECOVERY_RATE_CHANGED for the
 * same device, selectCurrentPreheat checks the option nearest the tuning's current rate and binds
 * the row clicks. A click checks its row and writes that minute value to the device's tuning at
 * once, with no confirm step. A more-info link opens FragmentWhatsPreheatPrecool, and a false
 * device flag returns home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

public class FragmentPreheatPrecool extends BaseLifecycleFragment {

    private AbstractDevice device;

    /**
     * Must stay in the same order and length as layoutIds and radioIds; the index is the only link
     * between them.
     */
    private final int[] minuteValues = {
            0, 15, 30, 45, 60, 75, 90
    };

    private final int[] layoutIds = {
            R.id.offRelativeLayout,
            R.id.fifteenMinutesRelativeLayout,
            R.id.thirtyMinutesRelativeLayout,
            R.id.fortyFiveRelativeLayout,
            R.id.sixtyMinutesRelativeLayout,
            R.id.seventyFiveMinutesRelativeLayout,
            R.id.ninetyMinutesRelativeLayout
    };

    private final int[] radioIds = {
            R.id.offRadioButton,
            R.id.fifteenMinutesRadioButton,
            R.id.thirtyMinutesRadioButton,
            R.id.fortyFiveMinutesRadioButton,
            R.id.sixtyMinutesRadioButton,
            R.id.seventyFiveMinutesRadioButton,
            R.id.ninetyMinutesRadioButton
    };


    private void openMoreInfo(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentWhatsPreheatPrecool.newInstance(device));
    }


    /**
     * The radio is checked locally before the value is handed to the tuning object, so the screen
     * shows the choice at once.
     */
    private void onPreheatSelected(int whichPreheat, View v) {
        checkPreheatOption(whichPreheat);
        int minuteValue = minuteValues[whichPreheat];
        device.getTuning().setRecoveryRate(minuteValue);
    }


    private void checkPreheatOption(int whichPreheat) {
        for (int i = 0; i < radioIds.length; i++) {
            RadioButton rb = (RadioButton) rootView.findViewById(radioIds[i]);
            if (i == whichPreheat) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }
    }


    private void bindMoreInfo() {
        TextView moreInfoOnPreheatPrecoolTextView = (TextView) rootView.findViewById(R.id.moreInfoOnPreheatPrecoolTextView);
        moreInfoOnPreheatPrecoolTextView.setOnClickListener(this::openMoreInfo);
    }


    private void selectCurrentPreheat() {
        int rateValues = device.getTuning().getRecoveryRate();
        // Pick the option closest to the device's current value
        int closestDeltaIndex = -1;
        int closestDelta = 0;
        for (int i = 0; i < minuteValues.length; i++) {
            int delta = Math.abs(minuteValues[i] - rateValues);
            if (delta < closestDelta || closestDeltaIndex == -1) {
                closestDelta = delta;
                closestDeltaIndex = i;
            }
        }
        // Click listeners are installed here, so they are replaced on every rate-change event as
        // well as at creation.
        for (int i = 0; i < layoutIds.length; i++) {
            RelativeLayout rl = (RelativeLayout) rootView.findViewById(layoutIds[i]);
            if (i == closestDeltaIndex) {
                checkPreheatOption(i);
            }
            final int whichIndex = i;
            rl.setOnClickListener(v -> onPreheatSelected(whichIndex, v));
        }
    }


    /**
     * Only the six timed rows get a formatted label; the first row's text comes from elsewhere.
     */
    private void setMinuteLabels() {
        TextView fifteenMinutesTextView = (TextView) rootView.findViewById(R.id.fifteenMinutesTextView);
        fifteenMinutesTextView.setText(getFormattedString(R.string.x_minutes, "15"));

        TextView thirtyMinutesTextView = (TextView) rootView.findViewById(R.id.thirtyMinutesTextView);
        thirtyMinutesTextView.setText(getFormattedString(R.string.x_minutes, "30"));

        TextView fortyFiveTextView = (TextView) rootView.findViewById(R.id.fortyFiveTextView);
        fortyFiveTextView.setText(getFormattedString(R.string.x_minutes, "45"));

        TextView sixtyMinutesTextView = (TextView) rootView.findViewById(R.id.sixtyMinutesTextView);
        sixtyMinutesTextView.setText(getFormattedString(R.string.x_minutes, "60"));

        TextView seventyFiveMinutesTextView = (TextView) rootView.findViewById(R.id.seventyFiveMinutesTextView);
        seventyFiveMinutesTextView.setText(getFormattedString(R.string.x_minutes, "75"));

        TextView ninetyMinutesTextView = (TextView) rootView.findViewById(R.id.ninetyMinutesTextView);
        ninetyMinutesTextView.setText(getFormattedString(R.string.x_minutes, "90"));
    }


    private void observeDeviceOff() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }


    public static BaseScreen newInstance(AbstractDevice forDevice) {
        FragmentPreheatPrecool fragment = new FragmentPreheatPrecool();
        fragment.device = forDevice;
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

                case THERMO_TUNING_RECOVERY_RATE_CHANGED:
                    AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
                    // Matches by object identity, so only events for this exact device instance
                    // re-select the option.
                    if (device == eventDevice) {
                        selectCurrentPreheat();
                    }
                    break;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set first, because selectCurrentPreheat both reads the device's tuning
        // and binds the row views.
        rootView = inflater.inflate(R.layout.fragment_preheat_precool, null);
        observeDeviceOff();
        setMinuteLabels();
        selectCurrentPreheat();
        bindMoreInfo();
        return rootView;
    }

}
