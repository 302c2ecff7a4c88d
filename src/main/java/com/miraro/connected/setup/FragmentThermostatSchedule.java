/*
 * Edits one thermostat schedule entry, a time of day and a target temperature, for a
 * ThermostatScheduleSetup step. Time is held as a 12-hour hour, minute and AM/PM flag, and
 * temperature as a Temperature in the unit the step currently reports. The fields come either from
 * explicit values or from an existing schedule through loadSchedule, and pickers opened from the
 * view write back to them. buildSchedule turns the fields into a Celsius schedule for every day,
 * and unit changes from the step's LiveData convert the shown value and any open temperature
 * dialog.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.units.TemperatureUnit;
import app.dialog.TemperatureDialog;
import app.dialog.TimePickerDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Temperature;

import java.lang.ref.WeakReference;

class FragmentThermostatSchedule extends FragmentSetup<ThermostatScheduleSetup> {

    /**
     * Held weakly so the fragment does not keep a dialog alive; it is cleared once a temperature
     * is chosen.
     */
    private WeakReference<TemperatureDialog> temperaturePickerRef = null;
    /**
     * amPm is 0 for AM and any other value for PM.
     */
    private int hour, minute, amPm;
    private Temperature temperature;
    private final int layoutId;

    /**
     * Values are taken as given: the hour is expected in 12-hour form and the temperature in the
     * display unit.
     */
    public FragmentThermostatSchedule(ThermostatScheduleSetup viewModel, int layoutId, int hour, int minute, int amPm, Temperature temperature) {
        this.viewModel = viewModel;
        this.hour = hour;
        this.minute = minute;
        this.amPm = amPm;
        this.temperature = temperature;
        this.layoutId = layoutId;
    }

    /**
     * The step's temperature-unit LiveData must already hold a value, because loadSchedule
     * converts to it.
     */
    public FragmentThermostatSchedule(ThermostatScheduleSetup viewModel, int layoutId, ScheduleManager.Schedule existing) {
        this.viewModel = viewModel;
        this.layoutId = layoutId;
        loadSchedule(existing);
    }

    /**
     * Converts the stored temperature to the new unit, refreshes the text, and passes the unit to
     * the open dialog if it is still reachable.
     */
    private void onUnitChanged(TemperatureUnit tempUnit) {
        temperature.setUnit(tempUnit);
        updateTemperatureText();
        TemperatureDialog tempDialog = null;
        if (temperaturePickerRef != null) {
            tempDialog = temperaturePickerRef.get();
        }
        if (tempDialog != null) {
            tempDialog.onTemperatureChanged(tempUnit);
        }
    }

    private void onSkipClick(View view) {
        viewModel.enter(ThermostatScheduleSetup.ThermostatScheduleAction.SkipCreatingThisSchedule);
    }

    /**
     * The values array is not read; the edited copy already holds the chosen temperature.
     */
    private void onTemperatureSelected(Temperature temperature, int[] values) {
        this.temperature = temperature;
        updateTemperatureText();
        temperaturePickerRef = null;
    }

    /**
     * The dialog edits a copy, so the fragment's temperature changes only when the selection
     * callback runs.
     */
    private void openTemperaturePicker(View target) {
        Temperature copy = new Temperature(temperature);
        TemperatureDialog dialog = new TemperatureDialog(getHostContext(), copy, (int[] values) -> onTemperatureSelected(copy, values));
        temperaturePickerRef = new WeakReference<>(dialog);
    }

    /**
     * The picker returns hour, minute and AM/PM flag at indices 0, 1 and 2.
     */
    private void onTimeSelected(int[] values) {
        hour = values[0];
        minute = values[1];
        amPm = values[2];
        updateHour(hour);
        updateMinutes(minute);
        updateAmPm(amPm);
    }

    private void openTimePicker(View target) {
        new TimePickerDialog(getHostContext(), hour, minute, amPm, this::onTimeSelected);
    }

    private void updateAmPm(int amPm) {
        TextView amPmTextView = rootView.findViewById(R.id.amPmTextView);
        amPmTextView.setText(amPm == 0 ? R.string.AM : R.string.PM);
        // The AM/PM label is hidden when the device uses 24-hour format, while the hour text keeps
        // the 12-hour value.
        amPmTextView.setVisibility(AppUtils.is24HourFormat() ? View.GONE : View.VISIBLE);
    }

    private void updateHour(int hour) {
        TextView hourTextView = rootView.findViewById(R.id.hourTextView);
        hourTextView.setText("" + hour);
    }

    private void updateMinutes(int minutes) {
        TextView minutesTextView = rootView.findViewById(R.id.minutesTextView);
        // Pads single digits, so 5 shows as "05" and 30 shows as "30".
        minutesTextView.setText(minutes < 10 ? "0" + minutes : minutes + "");
    }

    private void setupSkipButton() {
        TextView textView = rootView.findViewById(R.id.skipCreatingThisScheduleTextView);
        textView.setOnClickListener(this::onSkipClick);
    }

    private void setupTemperatureClick() {
        LinearLayout linearLayout = rootView.findViewById(R.id.temperatureLinearLayout);
        linearLayout.setOnClickListener(this::openTemperaturePicker);
    }

    private void updateTemperatureText() {
        TextView temperatureTextView = rootView.findViewById(R.id.temperatureTextView);
        // Fahrenheit is shown as a whole number, because the int cast drops any fraction left
        // after roundForDisplay; Celsius keeps the rounded decimal, such as 21.5.
        if (temperature.getUnit() == TemperatureUnit.Fahrenheit) {
            temperatureTextView.setText((int) temperature.roundForDisplay(temperature.getValue()) + "");
        } else {
            temperatureTextView.setText(temperature.roundForDisplay(temperature.getValue()) + "");
        }
    }

    private void setupTimeClick() {
        RelativeLayout relativeLayout = rootView.findViewById(R.id.timeRelativeLayout);
        relativeLayout.setOnClickListener(this::openTimePicker);
    }

    private void loadSchedule(ScheduleManager.Schedule schedule) {
        hour = (int) schedule.getHour();
        // 12-hour time
        if (hour >= 12) {
            // For example, 15:30 becomes hour 3 with PM, 12:10 stays hour 12 with PM, and 0:45
            // stays hour 0 with AM, because only hours above 12 are reduced.
            amPm = 1;
            if (hour > 12) hour -= 12;
        } else {
            amPm = 0;
        }
        minute = (int) schedule.getMinute();
        // The stored target temperature is read as a float in Celsius.
        float tempCelsius = (float) schedule.getAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature);
        temperature = new Temperature(tempCelsius, TemperatureUnit.Celsius);
        // Converted at once to the step's current unit so the display and pickers use it.
        temperature.setUnit(viewModel.getTemperatureUnit().getValue());
    }

    /**
     * The day mask is always every day and the seconds are 0; PM is set whenever amPm is non-zero.
     */
    public ScheduleManager.Schedule buildSchedule() {
        // Converting a copy keeps the displayed temperature in its own unit.
        Temperature celsius = new Temperature(temperature);
        celsius.setUnit(TemperatureUnit.Celsius);
        ScheduleManager.Schedule schedule = new ScheduleManager.Schedule();
        schedule.setAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature, celsius.getValue());
        schedule.setDayMask(ScheduleManager.Day.allDaysMask);
        long sec = 0;
        boolean pm = amPm > 0;
        schedule.setTime12Hour(hour, minute, sec, pm);
        return schedule;
    }

    @Override
    public void onRightOptionClicked() {
        viewModel.enter(ThermostatScheduleSetup.ThermostatScheduleAction.Forward);
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(ThermostatScheduleSetup.ThermostatScheduleAction.Back);
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, null);
        setupTimeClick();
        updateHour(hour);
        updateMinutes(minute);
        updateAmPm(amPm);
        setupTemperatureClick();
        viewModel.getTemperatureUnit().observe(this, this::onUnitChanged);
        setupSkipButton();
        return rootView;
    }
}
