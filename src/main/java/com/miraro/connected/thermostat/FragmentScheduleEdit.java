/*
 * Edits or deletes one existing thermostat schedule entry. onCreateView converts the stored
 * Celsius target to the display unit and fills the temperature controls, day view and pickers from
 * the schedule. Temperature steps and picker changes set the changed flag. Back is the save path:
 * if that flag or the day view's dirty state shows an edit, the old entry is replaced by a new one
 * and written through ScheduleWriteDialog. Delete asks for confirmation, removes the entry and
 * writes the same way. The write callback always pops the screen, and shows an error dialog first
 * when the write fails.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleWriteDialog;
import app.dialog.TwoButtonDialog;
import app.screen.BaseScreen;
import app.units.TemperatureUnit;

import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.AutoRepeatTouchListener;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.ViewDaysOfWeek;

public class FragmentScheduleEdit extends BaseLifecycleFragment {

    /**
     * Fields are set directly on the new instance. The target temperature is not set here;
     * onCreateView derives it from the schedule.
     */
    public static BaseScreen newInstance(AbstractDevice device, ScheduleManager.Schedule schedule)
    {
        FragmentScheduleEdit scheduleEdit = new FragmentScheduleEdit();
        scheduleEdit.device = device;
        scheduleEdit.schedule = schedule;
        scheduleEdit.use24HourClock = AppUtils.is24HourFormat();
        return scheduleEdit;
    }

    /**
     * Set by any temperature step or picker change, and never cleared. Day changes are tracked by
     * the view's isDirty, and onBackPressed checks both.
     */
    private boolean changed = false;
    private AbstractDevice device;
    /**
     * Target in the display unit. onCreateView fills it from the schedule's Celsius attribute
     * before the first redraw.
     */
    private float targetTemperature;
    private ScheduleManager.Schedule schedule;
    private boolean use24HourClock;
    /**
     * Set true by setupHourPicker when a stored hour of 12 or more is shown on the 12-hour clock.
     * setupAmPmPicker reads it, so it must run after the hour picker.
     */
    private boolean isPm;

    private final AutoRepeatTouchListener decreaseListener = new AutoRepeatTouchListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            float target = targetTemperature;
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();

            // After the step, a Fahrenheit target is floored to a whole degree, so a result of
            // 69.5 becomes 69.
            if(target > device.getThermostatController().getTempUnits().getMinTemp())
            {
                targetTemperature -= tempUnit.decrementStep(target);
                if(tempUnit == TemperatureUnit.Fahrenheit) {
                    targetTemperature = (float) Math.floor(targetTemperature);
                }
                updateTemperatureViews();
                // Recording the edit makes the next back press build and write a replacement
                // schedule.
                changed = true;
            }
        }
    });

    private final AutoRepeatTouchListener increaseListener = new AutoRepeatTouchListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            float target = targetTemperature;
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();

            // Upward mirror: a Fahrenheit result such as 71.5 is floored to 71.
            if(target < device.getThermostatController().getTempUnits().getMaxTemp())
            {
                targetTemperature += tempUnit.incrementStep(target);
                if(tempUnit == TemperatureUnit.Fahrenheit) {
                    targetTemperature = (float) Math.floor(targetTemperature);
                }
                updateTemperatureViews();
                changed = true;
            }
        }
    });

    /**
     * Writes the device's schedules as its manager currently holds them. Callers change the
     * manager first, through replace or removeEntry.
     */
    private void saveSchedule()
    {
        new ScheduleWriteDialog(getContext(), device, (saved, error) -> onSaveResult(saved, error));
    }

    /**
     * The pop runs in both outcomes, so a failed write still leaves this screen after showing the
     * error dialog.
     */
    private void onSaveResult(boolean saved, ErrorCode error)
    {
        if(!saved)
        {
            String message = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, error.getDisplayCode());

            // Only failures are logged, together with the device's connection.
            AnalyticsLogger.logDeviceTypeFailure(error, device.getConnection());

            if(error == ErrorCode.ScheduleWriteFail_TooManyEntries)
            {
                message = AppUtils.getFormattedString(R.string.EC__ScheduleTooManyEntries, error.getDisplayCode());
            }
            new OneButtonDialog(getContext(), R.string.schedule_write_failed_dialog_title, message, null);
        }
        NavigationController.getInstance().popOverlapFragment();
    }

    /**
     * The three picker handlers only record that something changed. The picker values themselves
     * are read again on back press.
     */
    private void onAmPmChanged(NumberPicker picker, int oldVal, int newVal)
    {
        changed = true;
    }

    /**
     * Runs from the delete dialog's confirming button. The entry is removed, with the device's
     * supported modes passed in, before the write starts.
     */
    private void onConfirmDelete(View v)
    {
        device.getScheduleManager().removeEntry(schedule, device.getSupportedModes());
        saveSchedule();
    }

    private void onDeleteClicked(View v)
    {
        // No action is passed for the second button, so choosing it leaves the schedule as it is.
        new TwoButtonDialog(getContext(), R.string.delete_schedule_title, R.string.delete_schedule_message, this::onConfirmDelete, null);
    }

    private void onHourChanged(NumberPicker picker, int oldVal, int newVal)
    {
        changed = true;
    }
    private void onMinuteChanged(NumberPicker picker, int oldVal, int newVal)
    {
        changed = true;
    }

    private void setupAmPmPicker()
    {
        IDevNumberPicker amPmNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.amPmNumberPicker);

        String[] amPmDisplayedValues = AppUtils.getStringArray(R.array.am_pm);
        amPmNumberPicker.setMinValue(0);
        amPmNumberPicker.setMaxValue(1);
        amPmNumberPicker.setDisplayedValues(amPmDisplayedValues);
        amPmNumberPicker.setValue(isPm ? 1 : 0);
        if(use24HourClock)
        {
            amPmNumberPicker.setVisibility(View.GONE);
        }
        amPmNumberPicker.setOnValueChangedListener((picker, oldVal, newVal)-> onAmPmChanged(picker, oldVal, newVal));
    }

    private void setupDeleteButton()
    {
        LinearLayout deleteScheduleLinearLayout = (LinearLayout) rootView.findViewById(R.id.deleteScheduleLinearLayout);
        // The delete row is shown only when the schedule has at least one attribute. The click
        // listener is attached either way.
        boolean allowsEdit = schedule.attributeCount() > 0;
        deleteScheduleLinearLayout.setVisibility(allowsEdit ? View.VISIBLE : View.GONE);
        TextView deleteScheduleTextView = (TextView) rootView.findViewById(R.id.deleteScheduleTextView);
        deleteScheduleTextView.setOnClickListener(this::onDeleteClicked);
    }

    private void setupHourPicker()
    {
        IDevNumberPicker hoursNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hourNumberPicker);

        if(use24HourClock)
        {
            hoursNumberPicker.setMinValue(0);
            hoursNumberPicker.setMaxValue(23);
        } else {
            hoursNumberPicker.setMinValue(1);
            hoursNumberPicker.setMaxValue(12);
        }
        // Examples on the 12-hour clock: a stored 15 shows as 3 with isPm set, and a stored 9
        // shows as 9 with isPm left false.
        int scheduleHour = (int)schedule.getHour();
        if(!use24HourClock && (scheduleHour >= 12))
        {
            scheduleHour -= 12;
            isPm = true;
        }
        hoursNumberPicker.setValue(scheduleHour);
        hoursNumberPicker.setOnValueChangedListener((picker, oldVal, newVal)-> onHourChanged(picker, oldVal, newVal));
    }

    private void setupMinutePicker()
    {
        IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);

        String[] minutesDisplayedValues = new String[60];
        for(int i = 0; i < 60; i++)
        {
            minutesDisplayedValues[i] = String.format("%02d", i);
        }

        minutesNumberPicker.setMinValue(0);
        minutesNumberPicker.setMaxValue(59);
        minutesNumberPicker.setDisplayedValues(minutesDisplayedValues);
        // The stored minute is cast to int and shown with the same two-digit labels as the details
        // screen.
        minutesNumberPicker.setValue((int)schedule.getMinute());
        minutesNumberPicker.setOnValueChangedListener((picker, oldVal, newVal)-> onMinuteChanged(picker, oldVal, newVal));
    }

    private void observeName() {
        final TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        // The name text follows every change of the custom name while this fragment's lifecycle is
        // active.
        device.getCustomNameLiveData().observe(this, nameTextView::setText);
    }

    /**
     * Same redraw as on the details screen: arc, text, tints and labels, with the listeners
     * reattached on each call.
     */
    private void updateTemperatureViews() {
        ThermostatController component = device.getThermostatController();
        TemperatureUnit temperatureUnit = component.getTempUnits();
        ThermostatArcControl thermostatArcControl = (ThermostatArcControl) rootView.findViewById(R.id.thermostatArcControl);
        thermostatArcControl.setTemperature(targetTemperature);
        thermostatArcControl.setTemperatureUnits(component.getTempUnits().getUnitCode());

        ((TextView) rootView.findViewById(R.id.temperatureTextView)).setText(component.formatTemp(targetTemperature));

        // Grey out the left or right button if disabled
        boolean activeDown = targetTemperature != temperatureUnit.getMinTemp();
        // A button is tinted as disabled only when the target equals the limit exactly. The bounds
        // check in onClick stops further steps.
        ImageView downImageView = (ImageView) rootView.findViewById(R.id.downImageView);
        downImageView.setOnTouchListener(decreaseListener);
        downImageView.setOnKeyListener(decreaseListener);
        downImageView.setColorFilter(AppUtils.getAppColor(activeDown ? R.color.transparent : R.color.primary_background_with_transparency));

        boolean activeUp = !(targetTemperature == temperatureUnit.getMaxTemp());
        ImageView upImageView = (ImageView) rootView.findViewById(R.id.upImageView);
        upImageView.setOnTouchListener(increaseListener);
        upImageView.setOnKeyListener(increaseListener);
        upImageView.setColorFilter(AppUtils.getAppColor(activeUp ? R.color.transparent : R.color.primary_background_with_transparency));

        ((TextView) rootView.findViewById(R.id.leftTextView)).setText("" + temperatureUnit.getMinTemp());
        ((TextView) rootView.findViewById(R.id.rightTextView)).setText("" + temperatureUnit.getMaxTemp());
    }

    /**
     * Registration is skipped if the flag live data already has any observer, including one
     * registered by another screen.
     */
    private void observeDeviceState() {
        if(device.getFlagLiveData().hasObservers())
        {
            return;
        }

        device.getFlagLiveData().observe(this, present -> {
            if(present != null && !present)
            {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    private void setupDaysOfWeek()
    {
        ViewDaysOfWeek viewDaysOfWeek = (ViewDaysOfWeek) rootView.findViewById(R.id.viewDaysOfWeek);
        // toFlags turns the stored mask into the view's flag array. On back press, fromFlags turns
        // the array back into a mask.
        viewDaysOfWeek.setOnOffArray(ScheduleManager.Day.toFlags(schedule.getDayMask()));
    }

    /**
     * Back also saves. Without a selected day, a toast is shown and the screen stays. Every path
     * returns true.
     */
    @Override
    public boolean onBackPressed() {
        ViewDaysOfWeek viewDaysOfWeek = (ViewDaysOfWeek) rootView.findViewById(R.id.viewDaysOfWeek);
        if(!viewDaysOfWeek.anyDaySelected())
        {
            ToastUtils.showToastResource(R.string.schedule_select_at_least_one_day_message, Toast.LENGTH_LONG);
        } else {
            // Check if something has actually changed
            if(!changed && !viewDaysOfWeek.isDirty())
            {
                // Nothing was edited, so the screen closes without writing.
                NavigationController.getInstance().popOverlapFragment();
                return true;
            }

            IDevNumberPicker hoursNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hourNumberPicker);
            IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);
            IDevNumberPicker amPmNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.amPmNumberPicker);
            int selectedHour = hoursNumberPicker.getValue();
            int selectedMinute = minutesNumberPicker.getValue();
            boolean pmSelected = amPmNumberPicker.getValue() == 1 ? true : false;
            // Unlike the details screen, the mask here comes from Day.fromFlags and not from a
            // hand-built bit loop.
            int selectedDaysOfWeekMask = ScheduleManager.Day.fromFlags(viewDaysOfWeek.getOnOffArray());

            // Convert the 12-hour picker value to a 24-hour value
            int hour;
            // Examples on the 12-hour clock: 7 with PM gives 19, 12 with AM gives 0, and 12 with
            // PM gives 12.
            if(use24HourClock)
            {
                hour = selectedHour;
            } else {
                if(selectedHour == 12)  // If it's 12 PM, or 12 AM, then the hour will actually be 0
                {
                    selectedHour = 0;
                }

                // if it's PM, then we need to add 12 hours to the hour
                if(pmSelected)
                {
                    selectedHour += 12;
                }
                hour = selectedHour;
            }

            // Replace the edited schedule with the new values
            ScheduleManager scheduleManager = device.getScheduleManager();
            // Converted from the unit in use now to Celsius, which is how the schedule attribute
            // is stored.
            float targetTemperatureCelsius = (float)TemperatureUnit.convert(targetTemperature, device.getThermostatController().getTempUnits(), TemperatureUnit.Celsius);
            ScheduleManager.Schedule newSchedule = new ScheduleManager.Schedule();
            newSchedule.setAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature, targetTemperatureCelsius);
            newSchedule.setDayMask(selectedDaysOfWeekMask);
            newSchedule.setTime(hour, selectedMinute, 0);
            // The new entry sets only the target temperature attribute, the day mask and the time.
            // Seconds are always 0.
            scheduleManager.replace(schedule, newSchedule);

            saveSchedule();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_edit_thermostat, null);

        // Registered before the views are filled, and skipped when the flag data already has an
        // observer.
        observeDeviceState();

        TemperatureUnit temperatureUnit = device.getThermostatController().getTempUnits();
        float targetTemperatureCelsius = schedule.getFloat(ScheduleManager.ScheduleAttribute.TargetTemperature);
        // Must run before updateTemperatureViews, which draws targetTemperature.
        targetTemperature = (float)TemperatureUnit.convert(targetTemperatureCelsius, TemperatureUnit.Celsius, temperatureUnit);

        observeName();
        updateTemperatureViews();
        setupDaysOfWeek();
        // Runs before setupAmPmPicker so that isPm is known when the AM/PM value is set.
        setupHourPicker();
        setupMinutePicker();
        setupAmPmPicker();
        // Set up last. Its visibility depends only on the schedule's attribute count.
        setupDeleteButton();

        return rootView;
    }
}
