/*
 * Shows the thermostat override that is running on one device: a progress ring and a
 * days/hours/minutes countdown for a timed override, or an indefinite label for a hold.
 * newInstance binds the device and its override object before the view exists. onCreateView draws
 * the first state, and each ON_UPDATE_EVENT passed to accept redraws it from the clock. The cancel
 * link asks for confirmation, then sets the mode to Off, sends it and pops the overlay. A
 * THERMO_OVERRIDE_CHANGED event reporting Off for the same device also closes the screen, and a
 * false device flag jumps straight back home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.ui.util.MathUtils;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermostatOverride;
import com.miraro.connected.device.ThermostatOverride.ThermostatOverrideMode;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.view.TimeRemainingProgressView;

import java.util.concurrent.TimeUnit;

public class FragmentOverrideCurrent extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Read once in newInstance and used by both redraw methods, while turnOffOverride fetches the
     * override from the device again.
     */
    private ThermostatOverride state;


    /**
     * Runs only when the confirmation dialog invokes it. It writes Off onto the device's override,
     * sends it and closes this overlay in the same call.
     */
    private void turnOffOverride(View v) {
        ThermostatOverride override = device.getThermostatOverride();
        override.setOverrideMode(ThermostatOverrideMode.Off);
        override.sendOverride();

        NavigationController.getInstance().popOverlapFragment();
    }


    private void confirmTurnOff(View v) {
        String title = getString(R.string.turn_off_override_title);
        String message = getString(R.string.turn_off_override_message);
        // turnOffOverride is handed over as the confirming action, so nothing changes on the
        // device until the dialog calls it.
        new TwoButtonDialog(getContext(), title, message, this::turnOffOverride, null);
    }


    private void bindCancelButton() {
        TextView cancelOverrideTextView = (TextView) rootView.findViewById(R.id.cancelOverrideTextView);
        cancelOverrideTextView.setOnClickListener(this::confirmTurnOff);
    }


    private void updateIndefiniteLabel() {
        TextView indefiniteTextView = (TextView) rootView.findViewById(R.id.indefiniteTextView);
        // Only Hold shows the label; Override and Off remove it from the layout with GONE.
        indefiniteTextView.setVisibility(state.getOverrideMode() == ThermostatOverrideMode.Hold ? View.VISIBLE : View.GONE);
    }


    /**
     * Both the ring and the countdown are derived from the override's start time and duration
     * against the current clock, so calling this repeatedly advances the display.
     */
    private void updateTimeRemaining() {
        long overrideDuration = state.getOverrideDuration();
        long overrideStart = state.getOverrideStart();
        long now = System.currentTimeMillis();
        long totalDuration = now - overrideStart;
        // The default of 1 leaves the ring full for every mode except Override.
        double timeRemainingProgress = 1;

        if (state.getOverrideMode() == ThermostatOverrideMode.Override) {
            // Remaining fraction is one minus elapsed over duration: a 60-minute override started
            // 15 minutes ago gives 1 - 15/60 = 0.75, and one already past its end goes negative
            // and is clamped to 0.
            timeRemainingProgress = 1.0 - ((double) totalDuration / (double) overrideDuration);
            timeRemainingProgress = MathUtils.clamp(timeRemainingProgress, 0.0, 1.0);
        }

        TimeRemainingProgressView timeRemainingProgressView =
                (TimeRemainingProgressView) rootView.findViewById(R.id.timeRemainingProgressView);
        timeRemainingProgressView.setProgressRatio((float) timeRemainingProgress);

        LinearLayout timeRemainingLinearLayout = (LinearLayout) rootView.findViewById(R.id.timeRemainingLinearLayout);
        timeRemainingLinearLayout.setVisibility(state.getOverrideMode() == ThermostatOverrideMode.Override ? View.VISIBLE : View.GONE);

        // Splits the time left into whole days, hours and minutes. With 1 d 3 h 20 min left
        // (98,400,000 ms) this gives days 1, then hours 3, then minutes 20, shown as 01, 03, 20.
        // Past the end, every part clamps to 0, showing 00 00 00. Past 30 days the extra falls
        // through: 40 days shows 30, 23, 59.
        long millisRemaining = (overrideStart + overrideDuration) - now;
        long daysRemaining = millisRemaining / TimeUnit.DAYS.toMillis(1);
        daysRemaining = MathUtils.clamp(daysRemaining, 0, 30);
        millisRemaining -= daysRemaining * TimeUnit.DAYS.toMillis(1);

        long hoursRemaining = millisRemaining / TimeUnit.HOURS.toMillis(1);
        hoursRemaining = MathUtils.clamp(hoursRemaining, 0, 23);
        millisRemaining -= hoursRemaining * TimeUnit.HOURS.toMillis(1);

        long minutesRemaining = millisRemaining / TimeUnit.MINUTES.toMillis(1);
        minutesRemaining = MathUtils.clamp(minutesRemaining, 0, 59);

        TextView daysTextView = (TextView) rootView.findViewById(R.id.daysTextView);
        // %02d pads to two digits, so 3 becomes "03".
        daysTextView.setText(String.format("%02d", daysRemaining));

        TextView hoursTextView = (TextView) rootView.findViewById(R.id.hoursTextView);
        hoursTextView.setText(String.format("%02d", hoursRemaining));

        TextView minutesTextView = (TextView) rootView.findViewById(R.id.minutesTextView);
        minutesTextView.setText(String.format("%02d", minutesRemaining));
    }


    private void observeDeviceOff() {
        // Tied to this fragment's lifecycle; a null value is ignored, and only an explicit false
        // navigates home.
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }


    /**
     * forDevice must be non-null, since its override is read here.
     */
    public static BaseScreen newInstance(AbstractDevice forDevice) {
        FragmentOverrideCurrent fragment = new FragmentOverrideCurrent();
        fragment.device = forDevice;
        fragment.state = forDevice.getThermostatOverride();
        return fragment;
    }


    @Override
    public boolean accept(Event2 event) {
        // A detached fragment returns false at once, before any rootView lookup.
        if (isDetached()) {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {

                case ON_UPDATE_EVENT:
                    updateTimeRemaining();
                    updateIndefiniteLabel();
                    break;

            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {

                case THERMO_OVERRIDE_CHANGED:
                    AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
                    // Matches by object identity, so only the same device instance counts, and
                    // only its Off mode closes this screen.
                    if (device == eventDevice && eventDevice.getThermostatOverride().getOverrideMode() == ThermostatOverrideMode.Off) {
                        onBackPressed();
                    }
                    break;

            }
        }

        // Every path returns false, so the event is never reported as consumed.
        return false;
    }


    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before the update and bind calls, since each of them looks up
        // views from it.
        rootView = inflater.inflate(R.layout.fragment_override_current, null);
        observeDeviceOff();
        updateTimeRemaining();
        updateIndefiniteLabel();
        bindCancelButton();
        return rootView;
    }

}
