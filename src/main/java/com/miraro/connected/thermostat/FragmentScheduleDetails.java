/*
 * Builds a new thermostat schedule entry from a screen where the user picks a target temperature,
 * a time of day and days of the week. newInstance must be used to create the screen, because it
 * sets the device, the creating flag, the starting target and the clock format that onCreateView
 * and the pickers read. The up and down listeners move targetTemperature by unit steps within the
 * unit's limits and redraw through updateTemperatureViews. On the right option, the picker values
 * become a 24-hour time and the target is converted to Celsius. The schedule is then merged into
 * the device's schedule manager, and a ScheduleWriteDialog reports the outcome to
 * handleWriteResult. If the device's flag live data reports false, the screen returns home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.colors.ErrorCode;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleWriteDialog;
import app.screen.BaseScreen;
import app.units.TemperatureUnit;

import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.main.FragmentScheduleCreated;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.AutoRepeatTouchListener;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.ViewDaysOfWeek;

import java.util.Calendar;

public class FragmentScheduleDetails extends BaseLifecycleFragment {

    /**
     * Device whose thermostat controller and schedule manager this screen reads and changes. Only
     * newInstance sets it, so the fragment must be built through that method.
     */
    private AbstractDevice device;
    /**
     * Only read when handing over to FragmentScheduleCreated after a successful write.
     */
    private boolean isCreating;
    /**
     * Target in the device's current display unit, not Celsius. It is converted only when the
     * schedule is built in onRightOptionClicked.
     */
    private float targetTemperature;
    /**
     * Captured once in newInstance. It decides the hour range, whether the AM/PM picker is shown
     * and how the hour is converted on save.
     */
    private boolean use24HourClock;

    /**
     * Wraps the step-down click. updateTemperatureViews attaches it to the down arrow as both
     * touch and key listener.
     */
    private final AutoRepeatTouchListener decreaseListener = new AutoRepeatTouchListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            float target = targetTemperature;
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();

            // Steps only while the value before the step is above the unit's minimum. The step
            // size is asked of the unit with that same value.
            if(target > device.getThermostatController().getTempUnits().getMinTemp())
            {
                targetTemperature -= tempUnit.decrementStep(target);
                updateTemperatureViews();
            }
        }
    });

    /**
     * Mirror of the decrease listener: it steps up while the target is below the unit's maximum.
     */
    private final AutoRepeatTouchListener increaseListener = new AutoRepeatTouchListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            float target = targetTemperature;
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();

            if(target < device.getThermostatController().getTempUnits().getMaxTemp())
            {
                targetTemperature += tempUnit.incrementStep(target);
                updateTemperatureViews();
            }
        }
    });

    /**
     * Turns the day view's flags into the schedule's day bit mask. The flag array must have at
     * least eight entries.
     */
    private int getSelectedDaysMask()
    {
        int selectedDaysMask = 0;
        ViewDaysOfWeek viewDaysOfWeek = (ViewDaysOfWeek) rootView.findViewById(R.id.viewDaysOfWeek);
        boolean[] dayFlags = viewDaysOfWeek.getOnOffArray();

        // Index 0 stands for every day, 1 to 7 for Monday to Sunday
        if(dayFlags[0]) {
            // When index 0 is set, the single-day flags are not read at all and the mask is
            // allDaysMask.
            selectedDaysMask = ScheduleManager.Day.allDaysMask;
        } else {
            // Example: with only Monday and Friday set, the result is Monday.getBit() |
            // Friday.getBit().
            if(dayFlags[1]) selectedDaysMask |= ScheduleManager.Day.Monday.getBit();
            if(dayFlags[2]) selectedDaysMask |= ScheduleManager.Day.Tuesday.getBit();
            if(dayFlags[3]) selectedDaysMask |= ScheduleManager.Day.Wednesday.getBit();
            if(dayFlags[4]) selectedDaysMask |= ScheduleManager.Day.Thursday.getBit();
            if(dayFlags[5]) selectedDaysMask |= ScheduleManager.Day.Friday.getBit();
            if(dayFlags[6]) selectedDaysMask |= ScheduleManager.Day.Saturday.getBit();
            if(dayFlags[7]) selectedDaysMask |= ScheduleManager.Day.Sunday.getBit();
        }
        return selectedDaysMask;
    }

    /**
     * Callback from ScheduleWriteDialog. On success, the confirmation screen opens over this one
     * with the schedule that was just written. On failure, a one-button error dialog is shown and
     * this screen stays open.
     */
    private void handleWriteResult(ScheduleManager.Schedule schedule, boolean saved, ErrorCode error)
    {
        if(saved)
        {
            NavigationController.getInstance().showFragmentOverlap(FragmentScheduleCreated.newInstance(device, schedule, isCreating));
        } else {
            String message = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, error);

            // The too-many-entries error replaces the general message with its own text, built
            // from the error's display code.
            if(error == ErrorCode.ScheduleWriteFail_TooManyEntries)
            {
                message = AppUtils.getFormattedString(R.string.EC__ScheduleTooManyEntries, error.getDisplayCode());
            }
            new OneButtonDialog(getContext(), R.string.schedule_write_failed_dialog_title, message, null);
        }
    }

    /**
     * Starts at the current AM/PM from Calendar, where 0 is AM and 1 is PM, matching the two
     * displayed values. With the 24-hour clock the picker is hidden, and its value is ignored on
     * save.
     */
    private void setupAmPmPicker()
    {
        IDevNumberPicker amPmNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.amPmNumberPicker);

        String[] amPmDisplayedValues = AppUtils.getStringArray(R.array.am_pm);
        amPmNumberPicker.setMinValue(0);
        amPmNumberPicker.setMaxValue(1);
        amPmNumberPicker.setDisplayedValues(amPmDisplayedValues);
        amPmNumberPicker.setValue(Calendar.getInstance().get(Calendar.AM_PM));

        if(use24HourClock)
        {
            amPmNumberPicker.setVisibility(View.GONE);
        }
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

        if(use24HourClock)
        {
            hoursNumberPicker.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        } else {
            // Calendar.HOUR runs 0 to 11. This formula maps 0 to 12 and keeps 1 to 11: hour 0
            // gives (0+11)%12+1 = 12, and hour 5 gives 16%12+1 = 5.
            hoursNumberPicker.setValue((Calendar.getInstance().get(Calendar.HOUR) + 11) % 12 + 1);
        }
    }

    private void setupMinutePicker()
    {
        IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);

        String[] minutesDisplayedValues = new String[60];
        for(int i = 0; i < 60; i++)
        {
            minutesDisplayedValues[i] = String.format("%02d", i);
        }

        // With an interval of 1, the division and rounding keep the current minute as it is, so
        // minute 37 gives 37.
        float interval = 1.f;
        minutesNumberPicker.setMinValue(0);
        minutesNumberPicker.setMaxValue(59);
        minutesNumberPicker.setDisplayedValues(minutesDisplayedValues);
        minutesNumberPicker.setValue(Math.round(Calendar.getInstance().get(Calendar.MINUTE) / interval));
    }

    /**
     * Redraws everything that depends on targetTemperature: the arc control, the formatted text,
     * the tints and the min/max labels. It also reattaches both listeners on every call.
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
        // A button is tinted as disabled only when the target equals the limit exactly. The
        // listener stays attached, and the bounds check in onClick stops any further step.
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
     * The observer is tied to this fragment's lifecycle. A null value is ignored, and only an
     * explicit false sends the user home.
     */
    private void observeDeviceState() {

        device.getFlagLiveData().observe(this, present -> {
            if(present != null && !present)
            {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    /**
     * Fields are set directly on the new instance rather than through an arguments Bundle.
     */
    public static BaseScreen newInstance(AbstractDevice device, boolean isCreating)
    {
        FragmentScheduleDetails scheduleDetails = new FragmentScheduleDetails();
        scheduleDetails.device = device;
        scheduleDetails.isCreating = isCreating;
        // The starting target is the device's current target temperature, in its display unit.
        scheduleDetails.targetTemperature = device.getThermostatController().getTargetTemp();
        scheduleDetails.use24HourClock = AppUtils.is24HourFormat();
        return scheduleDetails;
    }

    /**
     * Save action. If no day is selected, a toast is shown and nothing is written.
     */
    @Override
    public void onRightOptionClicked()
    {
        ViewDaysOfWeek viewDaysOfWeek = (ViewDaysOfWeek) rootView.findViewById(R.id.viewDaysOfWeek);
        if(viewDaysOfWeek.anyDaySelected())
        {
            IDevNumberPicker hoursNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.hourNumberPicker);
            IDevNumberPicker minutesNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.minutesNumberPicker);
            IDevNumberPicker amPmNumberPicker = (IDevNumberPicker) rootView.findViewById(R.id.amPmNumberPicker);
            int selectedHour = hoursNumberPicker.getValue();
            int selectedMinute = minutesNumberPicker.getValue();
            // The AM/PM picker is read even in 24-hour mode, but the value is only used in the
            // 12-hour branch.
            boolean pmSelected = amPmNumberPicker.getValue() == 1 ? true : false;
            int selectedDaysOfWeekMask = getSelectedDaysMask();

            // Convert the 12-hour picker value to a 24-hour value
            int hour;
            // pmSelected is true for picker index 1, and that case adds 12 hours. Examples: 3 at
            // index 1 gives 15, 12 at index 0 gives 0, 12 at index 1 gives 12.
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

            // Save temperature units for use later
            ThermostatController component = device.getThermostatController();
            TemperatureUnit temperatureUnit = device.getThermostatController().getTempUnits();

            // Now we have all of the information we need to forward to the next screen
            ScheduleManager.Schedule schedule = new ScheduleManager.Schedule();
            // Schedule attributes hold Celsius, so the display-unit target is converted here.
            // FragmentScheduleEdit converts it back when reading.
            float targetTemperatureCelsius = (float)TemperatureUnit.convert(targetTemperature, temperatureUnit, TemperatureUnit.Celsius);

            schedule.setAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature, targetTemperatureCelsius);
            schedule.setDayMask(selectedDaysOfWeekMask);
            // Seconds are always 0.
            schedule.setTime(hour, selectedMinute, 0);

            // The schedule reaches the manager before the write dialog is created, and the
            // dialog's callback handles the outcome.
            device.getScheduleManager().addOrMerge(schedule);
            // The lambda captures this schedule so that the success screen shows the entry just
            // added.
            new ScheduleWriteDialog(getContext(), device, (saved, error) -> handleWriteResult(schedule, saved, error));
        } else {
            ToastUtils.showToastResource(R.string.schedule_select_at_least_one_day_message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onLeftOptionClicked()
    {
        // Cancel behaves exactly like back: it closes the screen without saving.
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to mark the back press as handled once this overlapping screen is popped.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so no container layout params are applied to the root.
        rootView = inflater.inflate(R.layout.fragment_schedule_details_thermostat, null);

        // The header uses the device's custom name value as it is at this moment. It is not
        // observed for later changes.
        String productName = AppUtils.getFormattedString(R.string.what_do_you_want_to_happen_with_name, device.getCustomNameLiveData().getValue());
        ((TextView) rootView.findViewById(R.id.productNameTextView)).setText(productName);

        observeDeviceState();

        // Runs after rootView is assigned, because it looks up views in it.
        updateTemperatureViews();

        // Start the pickers at the current local time
        setupHourPicker();
        setupMinutePicker();
        // Set up after the hour picker. Both read use24HourClock, which newInstance must already
        // have set.
        setupAmPmPicker();

        return rootView;
    }
}
