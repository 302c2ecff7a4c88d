/*
 * Shows nine schedule-filter rows as radio choices: entire week, today, then Monday to Sunday. The
 * three id arrays are parallel, so one offset picks a row, its text and its radio button.
 * newInstance stores the initial offset, and setupRows draws it. A click restyles the rows, posts
 * the offset on the event bus as the new filter, and closes the overlay.
 */
package com.miraro.connected.overflow_menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

/**
 * This defines the overflow menu view for filtering schedules.
 */
public class OverflowMenuSchedules extends OverflowMenu
{
    // ______________________________________________________________________________
    //  Variables
    // ______________________________________________________________________________

    private final int[] rowIds = new int[]
            {
                    R.id.entireWeekRelativeLayout,
                    R.id.todayRelativeLayout,
                    R.id.mondayRelativeLayout,
                    R.id.tuesdayRelativeLayout,
                    R.id.wednesdayRelativeLayout,
                    R.id.thursdayRelativeLayout,
                    R.id.fridayRelativeLayout,
                    R.id.saturdayRelativeLayout,
                    R.id.sundayRelativeLayout
            };
    /**
     * Must match rowIds in length and order.
     */
    private final int[] textIds = new int[]
            {
                    R.id.entireWeekTextView,
                    R.id.todayTextView,
                    R.id.mondayTextView,
                    R.id.tuesdayTextView,
                    R.id.wednesdayTextView,
                    R.id.thursdayTextView,
                    R.id.fridayTextView,
                    R.id.saturdayTextView,
                    R.id.sundayTextView
            };
    /**
     * Its length sets the loop bound in updateSelection.
     */
    private final int[] radioIds = new int[]
            {
                    R.id.entireWeekRadioButton,
                    R.id.todayRadioButton,
                    R.id.mondayRadioButton,
                    R.id.tuesdayRadioButton,
                    R.id.wednesdayRadioButton,
                    R.id.thursdayRadioButton,
                    R.id.fridayRadioButton,
                    R.id.saturdayRadioButton,
                    R.id.sundayRadioButton
            };
    /**
     * Row offset: 0 is entire week, 1 is today, and 2 to 8 are Monday to Sunday.
     */
    private int selectedDay;

    // ______________________________________________________________________________
    //  Other Method
    // ______________________________________________________________________________

    private void onDayClicked(int day, View v)
    {
        // The posted argument is the raw row offset, so receivers must use the same row order.
        updateSelection(day);
        // Post the selected filter: ENTIRE WEEK, TODAY, or MON - SUN.
        EventBus.getInstance().postWithArgs(AppEvent.SCHEDULE_FILTER_SET, day);
        NavigationController.getInstance().hideOverlay();
    }

    /**
     * For example, activeOffset 4 checks wednesdayRadioButton and colours wednesdayTextView
     * purple, while the other eight rows turn white and unchecked.
     */
    private void updateSelection(int activeOffset)
    {
        for (int i = 0; i < radioIds.length; i++)
        {
            final TextView text = rootView.findViewById(textIds[i]);
            final RadioButton radio = rootView.findViewById(radioIds[i]);
            if (i == activeOffset)
            {
                text.setTextColor(AppUtils.getAppColor(R.color.purple));
                radio.setChecked(true);
            }
            else
            {
                text.setTextColor(AppUtils.getAppColor(R.color.white));
                radio.setChecked(false);
            }
        }
    }

    private void setupRows()
    {
        for (int i = 0; i < rowIds.length; i++)
        {
            final RelativeLayout row = rootView.findViewById(rowIds[i]);
            // Copies the loop index so that each lambda captures its own offset.
            final int offset = i;
            row.setOnClickListener(v ->
            {
                onDayClicked(offset, v);
            });
        }
        // A value outside 0 to 8 matches no row, so all rows are drawn unchecked.
        updateSelection(selectedDay);
    }

    /**
     * dayOfWeek is used directly as a row offset, so 2 selects Monday and 0 selects the entire
     * week.
     */
    public static OverflowMenuSchedules newInstance(int dayOfWeek)
    {
        OverflowMenuSchedules menu = new OverflowMenuSchedules();
        menu.selectedDay = dayOfWeek;
        return menu;
    }

    // ______________________________________________________________________________
    //  Overridden Methods
    // ______________________________________________________________________________

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setupRows needs rootView to be assigned first.
        rootView = inflater.inflate(R.layout.overflow_menu_schedules, null);
        setupRows();
        return rootView;
    }
}
