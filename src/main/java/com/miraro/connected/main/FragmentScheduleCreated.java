/*
 * Confirmation screen shown after a schedule is saved. It lists, from Sunday to Saturday, each day
 * the schedule covers together with its time entries, and puts a divider between days. Done and
 * back both log a save event and pop a number of overlay screens. That number depends on whether
 * the device is a thermostat and whether the flow created a new schedule. newInstance sets the
 * device, schedule and flag that onCreateView and back handling read.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.analytics.AnalyticsLogger;
import app.dashboard.DeviceEntry;
import app.dashboard.ScheduleDayOfWeekView;
import app.dashboard.ScheduleTimeEntriesView;
import app.dashboard.ScheduleVerticalLineView;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.Thermostat;

public class FragmentScheduleCreated extends BaseLifecycleFragment
{

    private AbstractDevice device;
    private ScheduleManager.Schedule schedule;
    private boolean showAsNew;
    /**
     * Fixes display order and the indexes compared by lastActiveDayIndex.
     */
    private final ScheduleManager.Day[] days = new ScheduleManager.Day[] { ScheduleManager.Day.Sunday, ScheduleManager.Day.Monday, ScheduleManager.Day.Tuesday, ScheduleManager.Day.Wednesday, ScheduleManager.Day.Thursday, ScheduleManager.Day.Friday, ScheduleManager.Day.Saturday };

    // region Building View Cells -------------------------------------------------------------------

    private int lastActiveDayIndex()
    {
        // Returns the index of the last day in the schedule, or 0 when it has none. For example,
        // Monday and Wednesday give 3.
        int index = 0;
        for (int i = 0; i < days.length; i++)
        {
            ScheduleManager.Day day = days[i];
            if (schedule.hasDay(day))
            {
                index = i;
            }
        }
        return index;
    }

    private void addDayCells()
    {
        LinearLayout verticalLayout = (LinearLayout) rootView.findViewById(R.id.scheduleLinearLayout);
        // Cleared first so rebuilding never duplicates cells.
        verticalLayout.removeAllViews();
        int lastActiveIndex = lastActiveDayIndex();
        for (int i = 0; i < days.length; i++)
        {
            ScheduleManager.Day day = days[i];
            if (schedule.hasDay(day))
            {
                verticalLayout.addView(new ScheduleDayOfWeekView(getContext(), day));
                // Every day gets an entries view built from the same device and whole schedule.
                verticalLayout.addView(new ScheduleTimeEntriesView(getContext(), new DeviceEntry(device, schedule, false), false));
                // Adds a divider after each day except the last, so Monday and Wednesday yield
                // day, entries, line, day, entries.
                if (i != lastActiveIndex)
                {
                    verticalLayout.addView(new ScheduleVerticalLineView(getContext()));
                }
            }
        }
    }

    // endregion

    // region Navigation and Setup ------------------------------------------------------------------

    @Override
    public void onRightOptionClicked()
    {
        // Done
        onBackPressed();
    }

    @Override
    public boolean onBackPressed()
    {
        // Number of overlapping screens to pop back through
        boolean isThermostat = device instanceof Thermostat;
        // Thermostats pop 2 screens and other devices 3; a new schedule adds one more, giving 3 or
        // 4.
        int stepsBack = isThermostat ? 2 : 3;
        if (showAsNew)
        {
            stepsBack = stepsBack == 2 ? 3 : 4;
        }
        // Logged on every exit, since Done also goes through here.
        AnalyticsLogger.scheduleSchedulesCountSave();
        NavigationController.getInstance().popOverlapCount(stepsBack);
        return true;
    }

    public static BaseScreen newInstance(AbstractDevice device, ScheduleManager.Schedule schedule, boolean showAsNew)
    {
        FragmentScheduleCreated fragment = new FragmentScheduleCreated();

        fragment.device = device;
        fragment.schedule = schedule;
        fragment.showAsNew = showAsNew;

        return fragment;
    }

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_schedule_created, null);

        addDayCells();

        return rootView;
    }
}
