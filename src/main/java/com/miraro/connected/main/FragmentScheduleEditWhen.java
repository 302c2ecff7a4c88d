/*
 * Lets the user change the days and time of day of one schedule entry for a device. createView
 * fills a days-of-week view and the hour, minute and AM/PM pickers from the schedule given to
 * newInstance. Every change rechecks whether the toolbar's right option is enabled. Pressing that
 * option turns the picker values into a 24-hour time, updates the device's schedule manager, then
 * opens a write dialog. The dialog's result reaches onWriteResult, which notifies the caller on
 * success and closes the overlay either way.
 */
package com.miraro.connected.main;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import app.analytics.AnalyticsLogger;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleWriteDialog;
import app.colors.ErrorCode;
import app.screen.BaseScreen;

import com.cyritro.ui.focusable.NumberPickerView;
import com.cyritro.ui.view.IDevNumberPicker;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.ViewDaysOfWeek;

public class FragmentScheduleEditWhen extends BaseLifecycleFragment {

    /**
     * Receives the edited schedule only after a successful write; when null, a successful save
     * notifies no one.
     */
    private ScheduleSaveCallback callback = null;

    public interface ScheduleSaveCallback
    {
        void onScheduleSaved(ScheduleManager.Schedule schedule);
    }


    /**
     * Supplies the schedule manager that is updated on save and is handed to the write dialog.
     */
    private AbstractDevice device;
    /**
     * Read by every setup method, so newInstance must set it before createView runs.
     */
    private ScheduleManager.Schedule schedule;
    /**
     * Set on save to the same object as schedule once the new days and time are applied; this is
     * what the callback receives.
     */
    private ScheduleManager.Schedule editedSchedule;
    /**
     * Taken once in newInstance; it picks a 0-23 hour range, or a 1-12 range with a visible AM/PM
     * picker.
     */
    private boolean use24HourFormat;
    /**
     * Written by setupHourPicker when the stored hour is in the afternoon and read by
     * setupAmPmPicker, so the hour picker has to be set up first.
     */
    private boolean isPm;


    /**
     * The write runs inside the dialog, and its outcome comes back later through the lambda into
     * onWriteResult.
     */
    private void saveSchedule()
    {
        new ScheduleWriteDialog(getContext(), device, (success, errorCode) -> {
            onWriteResult(success, errorCode);
        });
    }


    private void refreshToolbarOption()
    {
        ViewDaysOfWeek  daysView = rootView.findViewById(R.id.viewDaysOfWeek);
        Toolbar toolbarView = rootView.findViewById(R.id.toolbarView);
        // A schedule needs at least one day, so the option is enabled only while some day is
        // selected; time changes never alter this, but they still call here.
        toolbarView.setRightToolbarOptionTextEnabled(daysView.anyDaySelected());
    }
    

    /**
     * The picker listeners ignore the values they receive; save reads every picker again, so these
     * only recheck the toolbar state.
     */
    private void onAmPmChanged(NumberPicker picker, int oldVal, int newVal)
    {
        refreshToolbarOption();
    }


    private void onHourChanged(NumberPicker picker, int oldVal, int newVal)
    {
        refreshToolbarOption();
    }


    private void onMinuteChanged(NumberPicker picker, int oldVal, int newVal)
    {
        refreshToolbarOption();
    }


    private void setupAmPmPicker()
    {
        IDevNumberPicker    pickerAmPm = rootView.findViewById(R.id.amPmNumberPicker);

        // On API level Q and higher, the selection divider is set to zero height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            pickerAmPm.setSelectionDividerHeight(0);
        }

        String[]            amPmValues = AppUtils.getStringArray(R.array.am_pm);

        pickerAmPm.setMinValue(0);
        pickerAmPm.setMaxValue(1);
        pickerAmPm.setDisplayedValues(amPmValues);
        // Relies on isPm having been set already by setupHourPicker.
        pickerAmPm.setValue(isPm ? 1 : 0);
        if(use24HourFormat)
        {
            // The picker is only hidden, not skipped, because save still reads its value; in
            // 24-hour mode that value is ignored.
            pickerAmPm.setVisibility(View.GONE);
        }

        pickerAmPm.setOnValueChangedListener((picker, oldVal, newVal) -> {
            onAmPmChanged(picker, oldVal, newVal);
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_edit_when, container, false);
        // The order matters: setupHourPicker must run before setupAmPmPicker so the AM/PM picker
        // starts on the right half of the day.
        setupDaysPicker();
        setupHourPicker();
        setupMinutePicker();
        setupAmPmPicker();
        return rootView;
    }


    private void setupHourPicker()
    {
        NumberPickerView pickerHours = rootView.findViewById(R.id.hourNumberPicker);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            pickerHours.setSelectionDividerHeight(0);
        }

        if(use24HourFormat)
        {
            pickerHours.setMinValue(0);
            pickerHours.setMaxValue(23);
        }
        else
        {
            pickerHours.setMinValue(1);
            pickerHours.setMaxValue(12);
        }

        int                 hour = (int)schedule.getHour();
        // Shifts an afternoon time into 12-hour form; for example, a stored 15 is shown as 3 with
        // isPm set.
        if (!use24HourFormat && hour >= 12)
        {
            hour -= 12;
            isPm = true;
        }

        pickerHours.setValue(hour);
        pickerHours.setOnValueChangedListener((picker, oldVal, newVal) -> {
            onHourChanged(picker, oldVal, newVal);
        });
    }


    private void setupMinutePicker()
    {
        NumberPickerView pickerMinutes = rootView.findViewById(R.id.minutesNumberPicker);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            pickerMinutes.setSelectionDividerHeight(0);
        }

        String[]            minuteValueStrings = new String[60];
        for(int i = 0; i < 60; ++i)
        {
            // Pads each minute to two digits, so 7 is shown as "07".
            minuteValueStrings[i] = String.format("%02d", i);
        }

        pickerMinutes.setMinValue(0);
        pickerMinutes.setMaxValue(59);
        pickerMinutes.setDisplayedValues(minuteValueStrings);
        pickerMinutes.setValue((int)schedule.getMinute());

        pickerMinutes.setOnValueChangedListener((picker, oldVal, newVal) -> {
            onMinuteChanged(picker, oldVal, newVal);
        });
    }


    private void setupDaysPicker()
    {
        ViewDaysOfWeek  daysView = rootView.findViewById(R.id.viewDaysOfWeek);
        // Expands the stored day mask into one flag per day; fromFlags rebuilds the mask on save.
        boolean[]       days = ScheduleManager.Day.toFlags(schedule.getDayMask());
        daysView.setOnOffArray(days);
        daysView.setCallbackInterface(new ViewDaysOfWeek.DaysChangeListener() {
            @Override
            public void onDaysChanged()
            {
                refreshToolbarOption();
            }
        });
    }


    private void onWriteResult(boolean success, ErrorCode errorCode)
    {
        if(!success)
        {
            // The message includes the error's display code, and the failure is logged against the
            // device's connection; the dialog's button does nothing else.
            String errorMessage = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, errorCode.getDisplayCode());

            AnalyticsLogger.logDeviceTypeFailure(errorCode, device.getConnection());
            new OneButtonDialog(getContext(), R.string.schedule_write_failed_dialog_title, errorMessage, view -> {
            });
        }
        else
        {
            if(callback != null)
            {
                callback.onScheduleSaved(editedSchedule);
            }
        }

        // Runs after both outcomes, so the screen closes even after a failed write.
        NavigationController.getInstance().popOverlapFragment();
    }


    public static BaseScreen newInstance(AbstractDevice device, ScheduleManager.Schedule schedule, ScheduleSaveCallback callback)
    {
        FragmentScheduleEditWhen screen = new FragmentScheduleEditWhen();
        // The fields are set directly on the new instance rather than through an arguments bundle.
        screen.device = device;
        screen.schedule = schedule;
        screen.use24HourFormat = AppUtils.is24HourFormat();
        screen.callback = callback;
        return screen;
    }


    @Override
    public void onToolbarRightOptionClicked()
    {
        ViewDaysOfWeek      viewDaysOfWeek = rootView.findViewById(R.id.viewDaysOfWeek);
        ScheduleManager     scheduleManager = device.getScheduleManager();

        NumberPickerView hourNumberPickerView = rootView.findViewById(R.id.hourNumberPicker);
        NumberPickerView minutesNumberPickerView = rootView.findViewById(R.id.minutesNumberPicker);
        NumberPickerView amPmNumberPickerView = rootView.findViewById(R.id.amPmNumberPicker);

        int                 hour = hourNumberPickerView.getValue();
        int                 minute = minutesNumberPickerView.getValue();
        boolean             isPm = amPmNumberPickerView.getValue() == 1;
        int                 dayMask = ScheduleManager.Day.fromFlags(viewDaysOfWeek.getOnOffArray());

        // Converts back to 24-hour time: 12 AM becomes 0, 12 PM becomes 12, 3 PM becomes 15 and 3
        // AM stays 3.
        if(!use24HourFormat)
        {
            if(hour == 12)
            {
                hour = 0;
            }

            if(isPm)
            {
                hour += 12;
            }
        }

        // editedSchedule and schedule now refer to the same object, so the setters below change
        // the schedule that was passed in.
        editedSchedule = schedule;
        editedSchedule.setDayMask(dayMask);
        editedSchedule.setTime(hour, minute, 0L);

        // An entry with no attributes is removed from the manager instead of being replaced.
        if(editedSchedule.attributeCount() < 1)
        {
            scheduleManager.removeEntry(schedule, device.getSupportedModes());
        }
        else
        {
            scheduleManager.replaceFiltered(schedule, editedSchedule, device.getSupportedModes());
        }

        // todo - this seems redundant
        if(editedSchedule.attributeCount() < 1)
        {
            scheduleManager.removeEntry(schedule, device.getSupportedModes());
        }
        else
        {
            scheduleManager.replaceFiltered(schedule, editedSchedule, device.getSupportedModes());
        }

        // The device write starts only after the manager's entries have been updated here.
        saveSchedule();
    }
}
