/*
 * Lets the user choose how long to override a device's thermostat schedule: indefinitely, one of
 * five fixed lengths, or a custom length. Three parallel arrays share one index per option, so a
 * row click picks its radio button and its duration. Index 6 also opens FragmentOverrideCustom,
 * seeded with customMinutes. That screen reports back through a CUSTOM_OVERRIDE_CHANGED event,
 * which updates customMinutes and its label here. Start reads the checked radio, writes the mode,
 * a duration in milliseconds and a start time onto the device's override, sends it and pops the
 * overlay. A later THERMO_OVERRIDE_CHANGED for the same device that is not Off also closes the
 * screen.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermostatOverride;
import com.miraro.connected.device.ThermostatOverride.ThermostatOverrideMode;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.util.concurrent.TimeUnit;

public class FragmentOverrideMode extends BaseLifecycleFragment {

    private AbstractDevice device;


    /**
     * Must keep the same length and order as layoutIds and radioIds. applyOverride turns index 0
     * into Hold and replaces any negative entry with customMinutes.
     */
    private final int[] durationMinutes = {
            // Duration, in minutes
            0,      // Indefinite
            30,     // 30 minute override
            60,     // 1 hour
            8 * 60, // 8 hours
            48 * 60, // 2 days
            7 * 24 * 60, // 7 days
            -1      // User defined value
    };


    private final int[] layoutIds = {
            // Layout IDs
            R.id.indefiniteRelativeLayout,
            R.id.thirtyMinutesRelativeLayout,
            R.id.oneHourRelativeLayout,
            R.id.eightHoursRelativeLayout,
            R.id.twoDaysRelativeLayout,
            R.id.sevenDaysRelativeLayout,
            R.id.customRelativeLayout
    };


    /**
     * The chosen option is not kept in a field; selectedOptionIndex reads it back from these
     * buttons each time.
     */
    private final int[] radioIds = {
            // Radio button IDs
            R.id.indefiniteRadioButton,
            R.id.thirtyMinutesRadioButton,
            R.id.oneHourRadioButton,
            R.id.eightHoursRadioButton,
            R.id.twoDaysRadioButton,
            R.id.sevenDaysRadioButton,
            R.id.customRadioButton
    };

    /**
     * Starts at 15, the custom picker's floor for zero days and zero hours, so the custom screen
     * first opens at 0 d 0 h 15 min.
     */
    private int customMinutes = 15;


    /**
     * Returns the first checked index, and falls back to 0, meaning Hold, when none is checked.
     */
    private int selectedOptionIndex() {
        for (int i = 0; i < radioIds.length; i++) {
            RadioButton rb = (RadioButton) rootView.findViewById(radioIds[i]);
            if (rb.isChecked()) {
                return i;
            }
        }
        return 0;
    }


    private void onOptionClicked(int whichOption, View v) {
        checkOption(whichOption);

        // 6 is the custom entry's index. Its radio is checked before the picker opens, so a later
        // Start uses whatever customMinutes the picker posts back.
        if (whichOption == 6) {
            NavigationController.getInstance().showFragmentOverlap(FragmentOverrideCustom.newInstance(device, customMinutes));
        }
    }


    private void startOverride(View v) {
        applyOverride();
        NavigationController.getInstance().popOverlapFragment();
    }


    private void showWhatsAnOverride(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentWhatsAnOverride.newInstance(device));
    }


    private void applyOverride() {
        int selectedIndex = selectedOptionIndex();
        ThermostatOverride override = device.getThermostatOverride();

        if (selectedIndex == 0) {
            override.setOverrideMode(ThermostatOverrideMode.Hold);
        } else {
            override.setOverrideMode(ThermostatOverrideMode.Override);
        }

        // Index 3 gives 480 minutes, so 28,800,000 ms. The custom entry with customMinutes 1590
        // gives 95,400,000 ms. Index 0 sends Hold with a duration of 0.
        int overrideDuration = durationMinutes[selectedIndex];
        if (overrideDuration < 0) {
            overrideDuration = customMinutes;
        }

        long totalMillis = TimeUnit.MINUTES.toMillis(1) * overrideDuration;
        override.setOverrideDuration(totalMillis);
        // The start is stamped when the override is sent; FragmentOverrideCurrent adds the
        // duration to it to count down.
        override.setOverrideStart(System.currentTimeMillis());
        override.sendOverride();
    }


    /**
     * Sets every button explicitly, so exactly one of the seven is left checked.
     */
    private void checkOption(int whichOption) {
        for (int i = 0; i < radioIds.length; i++) {
            RadioButton rb = (RadioButton) rootView.findViewById(radioIds[i]);
            if (i == whichOption) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }
    }


    /**
     * Splits customMinutes the same way as the custom picker: 1590 gives 1, 2 and 30, while the
     * default 15 gives 0, 0 and 15.
     */
    private void updateCustomLabel() {
        int customMins = customMinutes;
        int customDays = (int) (customMins / TimeUnit.DAYS.toMinutes(1));
        customMins -= (customDays * TimeUnit.DAYS.toMinutes(1));
        int customHours = (int) (customMins / TimeUnit.HOURS.toMinutes(1));
        customMins -= (customHours * TimeUnit.HOURS.toMinutes(1));

        TextView customTextView = (TextView) rootView.findViewById(R.id.customTextView);
        customTextView.setText(AppUtils.getFormattedString(
                R.string.override_dhm_format, customDays + "", customHours + "", customMins + ""));
    }


    private void bindOptionClicks() {
        for (int i = 0; i < layoutIds.length; i++) {
            RelativeLayout rl = (RelativeLayout) rootView.findViewById(layoutIds[i]);
            if (i == 0) {
                // Runs once, on the first pass, so every new view starts with Indefinite checked
                // whatever the device is doing.
                checkOption(0);
            }
            // Each listener captures its own copy of the index.
            final int whichOption = i;
            rl.setOnClickListener(v -> onOptionClicked(whichOption, v));
        }
    }


    private void bindStartButton() {
        TextView startOverrideTextView = (TextView) rootView.findViewById(R.id.startOverrideTextView);
        startOverrideTextView.setOnClickListener(this::startOverride);
    }


    private void setDurationLabels() {
        TextView thirtyMinutesTextView = (TextView) rootView.findViewById(R.id.thirtyMinutesTextView);
        thirtyMinutesTextView.setText(getFormattedString(R.string.x_minutes, "30"));

        TextView eightHoursTextView = (TextView) rootView.findViewById(R.id.eightHoursTextView);
        eightHoursTextView.setText(getFormattedString(R.string.x_hours, "8"));

        TextView twoDaysTextView = (TextView) rootView.findViewById(R.id.twoDaysTextView);
        twoDaysTextView.setText(getFormattedString(R.string.x_days, "2"));

        TextView sevenDaysTextView = (TextView) rootView.findViewById(R.id.sevenDaysTextView);
        sevenDaysTextView.setText(getFormattedString(R.string.x_days, "7"));
    }


    private void observeDeviceOff() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }

        });
    }


    private void bindWhatsAnOverride() {
        TextView whatsAnOverrideTextView = (TextView) rootView.findViewById(R.id.whatsAnOverrideTextView);
        whatsAnOverrideTextView.setOnClickListener(this::showWhatsAnOverride);
    }


    public static BaseScreen newInstance(AbstractDevice forDevice) {
        FragmentOverrideMode fragment = new FragmentOverrideMode();
        fragment.device = forDevice;
        return fragment;
    }


    @Override
    public boolean accept(Event2 event) {
        if (isDetached()) {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {

                case CUSTOM_OVERRIDE_CHANGED:
                    // FragmentOverrideCustom posts an int minute total, which is unboxed here.
                    customMinutes = (int) event.getParam(0);
                    updateCustomLabel();
                    break;

            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {

                case THERMO_OVERRIDE_CHANGED:
                    AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
                    if (device == eventDevice) {
                        ThermostatOverrideMode overrideMode = eventDevice.getThermostatOverride().getOverrideMode();
                        // Any mode other than Off means an override is now active on this device,
                        // so the chooser closes.
                        if (overrideMode != ThermostatOverrideMode.Off) {
                            onBackPressed();
                        }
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
        rootView = inflater.inflate(R.layout.fragment_override_mode, null);
        observeDeviceOff();
        setDurationLabels();
        bindOptionClicks();
        bindStartButton();
        bindWhatsAnOverride();
        // Runs last so the custom row shows the current customMinutes as soon as the view appears.
        updateCustomLabel();
        return rootView;
    }

}
