/*
 * Builds the second page of the schedule editor: it receives the actions chosen on page one, lets
 * the user pick days and a time, and writes the result to the device. onCreateView sets the hour,
 * minute and AM/PM pickers to the current clock time, in 24-hour or 12-hour form depending on
 * use24Hour. onRightOptionClicked first requires at least one day. It then reads the pickers,
 * converts the time to 24 hours, builds a schedule from the day mask and the non-null actions,
 * merges it into the device's schedule manager and opens a write dialog. The dialog's result goes
 * to onScheduleWritten, which moves to the confirmation screen or shows an error dialog.
 */
package com.miraro.connected.main;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.colors.ErrorCode;
import app.colors.FanSpeed;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleWriteDialog;
import app.screen.BaseScreen;

import com.cyritro.ui.focusable.NumberPickerView;
import com.cyritro.ui.view.IDevNumberPicker;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.ViewDaysOfWeek;

import java.util.Calendar;

class FragmentScheduleDetailsPage2 extends BaseLifecycleFragment {
    /**
     * Captured once in newInstance; it decides the picker ranges and whether the 12-hour
     * conversion runs.
     */
    private boolean use24Hour;

    private boolean isEdit;
    private AbstractDevice device;
    /**
     * Copied from page one; null means the attribute is left out of the schedule.
     */
    private Boolean lightOn, nightLightOn;
    private Integer brightnessLevel;
    private Boolean fanOn;
    private FanSpeed fanSpeed;

    /**
     * dayStates[1] to dayStates[7] map to Monday through Sunday. For example, ticking only Monday
     * and Friday gives the Monday bit OR'd with the Friday bit.
     */
    private int buildDayMask() {
        // When dayStates[0] is set, the per-day entries are never read.
        int out = 0;

        ViewDaysOfWeek viewDaysOfWeek = rootView.findViewById(R.id.viewDaysOfWeek);

        boolean[] dayStates = viewDaysOfWeek.getOnOffArray();

        // The first entry stands for every day of the week
        if (dayStates[0]) {
            return ScheduleManager.Day.allDaysMask;
        }

        if (dayStates[1]) {
            out |= ScheduleManager.Day.Monday.getBit();
        }

        if (dayStates[2]) {
            out |= ScheduleManager.Day.Tuesday.getBit();
        }

        if (dayStates[3]) {
            out |= ScheduleManager.Day.Wednesday.getBit();
        }

        if (dayStates[4]) {
            out |= ScheduleManager.Day.Thursday.getBit();
        }

        if (dayStates[5]) {
            out |= ScheduleManager.Day.Friday.getBit();
        }

        if (dayStates[6]) {
            out |= ScheduleManager.Day.Saturday.getBit();
        }

        if (dayStates[7]) {
            out |= ScheduleManager.Day.Sunday.getBit();
        }

        // Returns 0 when nothing is ticked; onRightOptionClicked rejects that case earlier through
        // anyDaySelected.
        return out;
    }

    /**
     * Success opens the confirmation screen with the written schedule and the edit flag. Failure
     * shows a one-button dialog with a general message that includes the error code. The
     * too-many-entries code gets its own message with the code's display form instead.
     */
    private void onScheduleWritten(ScheduleManager.Schedule schedule, boolean success, ErrorCode errorCode) {
        if (success) {
            NavigationController.getInstance().showFragmentOverlap(FragmentScheduleCreated.newInstance(device, schedule, isEdit));
        } else {
            String message = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, errorCode);
            if (errorCode == ErrorCode.ScheduleWriteFail_TooManyEntries) {
                message = AppUtils.getFormattedString(R.string.EC__ScheduleTooManyEntries, errorCode.getDisplayCode());
            }
            new OneButtonDialog(getContext(), R.string.schedule_write_failed_dialog_title, message, null);
        }
    }

    /**
     * Values 0 and 1 carry the am_pm labels. The initial value comes from Calendar.AM_PM, which is
     * 0 for AM and 1 for PM, matching the "value == 1 means pm" test in onRightOptionClicked. In
     * 24-hour mode the picker is hidden but is still set up and read, and its value is then
     * ignored.
     */
    private void setupAmPmPicker() {
        IDevNumberPicker numberPickerView = rootView.findViewById(R.id.amPmNumberPicker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPickerView.setSelectionDividerHeight(0);
        }

        String amPmValues[] = AppUtils.getStringArray(R.array.am_pm);

        numberPickerView.setMinValue(0);
        numberPickerView.setMaxValue(1);

        numberPickerView.setDisplayedValues(amPmValues);

        numberPickerView.setValue(Calendar.getInstance().get(Calendar.AM_PM));

        if (use24Hour) {
            numberPickerView.setVisibility(View.GONE);
        }
    }

    /**
     * The range is 0 to 23 in 24-hour mode and 1 to 12 otherwise. The initial value comes from
     * HOUR_OF_DAY or from HOUR to match.
     */
    private void setupHourPicker() {
        NumberPickerView hourPickerView = rootView.findViewById(R.id.hourNumberPicker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hourPickerView.setSelectionDividerHeight(0);
        }

        if (use24Hour) {
            hourPickerView.setMinValue(0);
            hourPickerView.setMaxValue(23);
        } else {
            hourPickerView.setMinValue(1);
            hourPickerView.setMaxValue(12);
        }

        if (use24Hour) {
            hourPickerView.setValue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        } else {
            hourPickerView.setValue(Calendar.getInstance().get(Calendar.HOUR));
        }
    }

    private void setupMinutePicker() {
        NumberPickerView minutesPickerView = rootView.findViewById(R.id.minutesNumberPicker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            minutesPickerView.setSelectionDividerHeight(0);
        }

        String minuteLabels[] = new String[60];
        for (int i = 0; i < 60; ++i) {
            // Zero-padded labels, so value 5 shows as "05".
            minuteLabels[i] = String.format("%02d", i);
        }

        minutesPickerView.setMinValue(0);
        minutesPickerView.setMaxValue(59);

        minutesPickerView.setDisplayedValues(minuteLabels);
        // Evaluates to the current minute itself, 0 to 59, within the picker's range.
        minutesPickerView.setValue(Math.round((Float)(Calendar.getInstance().get(Calendar.MINUTE) / 1.0f)));

    }

    private void observeDevice()  {
        device.getFlagLiveData().observe(this, deviceFlag -> {
            if (deviceFlag != null && deviceFlag == false) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    /**
     * use24Hour is read here, at creation, rather than when the view is built.
     */
    public static BaseScreen newInstance(AbstractDevice device, boolean edit, Boolean lightOn, Boolean nightLightOn, Integer brightnessLevel, Boolean fanOn, FanSpeed fanSpeed) {
        FragmentScheduleDetailsPage2 frag = new FragmentScheduleDetailsPage2();
        frag.device = device;
        frag.isEdit = edit;
        frag.lightOn = lightOn;
        frag.nightLightOn = nightLightOn;
        frag.brightnessLevel = brightnessLevel;
        frag.fanOn = fanOn;
        frag.fanSpeed = fanSpeed;
        frag.use24Hour = AppUtils.is24HourFormat();
        return frag;
    }

    @Override
    public void onRightOptionClicked() {

        // Stops with a toast and writes nothing when no day is ticked.
        boolean anyDaySelected = ((ViewDaysOfWeek)rootView.findViewById(R.id.viewDaysOfWeek)).anyDaySelected();
        if (!anyDaySelected) {
            ToastUtils.showToastResource(R.string.schedule_select_at_least_one_day_message, Toast.LENGTH_LONG);
            return;
        }

        NumberPickerView hourPickerView = rootView.findViewById(R.id.hourNumberPicker);
        NumberPickerView minutesPickerView = rootView.findViewById(R.id.minutesNumberPicker);
        NumberPickerView amPmPickerView = rootView.findViewById(R.id.amPmNumberPicker);

        int hour = hourPickerView.getValue();
        int minute = minutesPickerView.getValue();
        // The AM/PM picker is read even when hidden; its value only matters in 12-hour mode.
        boolean pm = amPmPickerView.getValue() == 1;

        int dayMask = buildDayMask();

        // Convert the 12-hour picker value to a 24-hour value
        if (!use24Hour) {
            // Examples: 12 AM gives 0; 12 PM gives 0 + 12 = 12; 3 PM gives 15; 9 AM stays 9.
            if (hour == 12) {
                hour = 0;
            }
            if (pm) {
                hour += 12;
            }
        }

        ScheduleManager.Schedule scheduleData = new ScheduleManager.Schedule();
        scheduleData.setDayMask(dayMask);
        // Seconds are always 0.
        scheduleData.setTime(hour, minute, 0L);
        if (lightOn != null) {
            // The on/off state is stored under the device's own mode type, not under a fixed
            // attribute.
            scheduleData.setAttribute(device.getModeType(), lightOn);
        }
        if (brightnessLevel != null) {
            scheduleData.setAttribute(ScheduleManager.ScheduleAttribute.Brightness, brightnessLevel);
        }
        if (fanOn != null) {
            scheduleData.setAttribute(ScheduleManager.ScheduleAttribute.Fan, fanOn);
        }
        if (fanSpeed != null) {
            scheduleData.setAttribute(ScheduleManager.ScheduleAttribute.FanSpeed, fanSpeed);
        }
        if (nightLightOn != null) {
            scheduleData.setAttribute(ScheduleManager.ScheduleAttribute.Nightlight, nightLightOn);
        }

        // With no attributes, nothing is written and the button has no effect. Otherwise the
        // schedule is merged into the manager before the write dialog opens, and the dialog's
        // result is passed on together with this schedule.
        if (scheduleData.attributeCount() > 0) {
            device.getScheduleManager().addOrMerge(scheduleData);
            new ScheduleWriteDialog(getContext(), device, (success, errorCode) -> onScheduleWritten(scheduleData, success, errorCode));
        }
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pickers are set up after inflation because each one looks up its view in rootView
        // and reads use24Hour.
        rootView = inflater.inflate(R.layout.fragment_schedule_details_page2, null);

        observeDevice();

        setupHourPicker();
        setupMinutePicker();
        setupAmPmPicker();

        return rootView;
    }
}
