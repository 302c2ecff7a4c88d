/*
 * Shows five time-period rows, from all-time to yearly, as radio choices and saves the chosen
 * period. The three id arrays are parallel: one offset picks a row, its text and its radio button.
 * The same offset indexes ConsumptionStats.TimePeriod.values(), so the array order must match the
 * enum's declaration order. The current period is read from SettingsStore in newInstance. A click
 * restyles the rows, logs the filter, stores the new period and closes the overlay.
 */
package com.miraro.connected.overflow_menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;

import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.SettingsStore;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConsumptionStats;

/**
 * This defines the overflow menu view for the energy report.
 */
public class OverflowMenuEnergyReport extends OverflowMenu
{
    // ______________________________________________________________________________
    //  Variables
    // ______________________________________________________________________________

    private final int[] rowIds = new int[]
            {
                    R.id.allTimeRelativeLayout,
                    R.id.dailyRelativeLayout,
                    R.id.weeklyRelativeLayout,
                    R.id.monthlyRelativeLayout,
                    R.id.yearlyRelativeLayout
            };
    /**
     * Must have the same length and order as rowIds; updateSelection reads it with the radio
     * index.
     */
    private final int[] textIds = new int[]
            {
                    R.id.allTimeTextView,
                    R.id.dailyTextView,
                    R.id.weeklyTextView,
                    R.id.monthlyTextView,
                    R.id.yearlyTextView
            };
    /**
     * Its length sets the loop bound in updateSelection.
     */
    private final int[] radioIds = new int[]
            {
                    R.id.allTimeRadioButton,
                    R.id.dailyRadioButton,
                    R.id.weeklyRadioButton,
                    R.id.monthlyRadioButton,
                    R.id.yearlyRadioButton
            };

    /**
     * Holds the period read at construction; it is used only to draw the first selection and is
     * not changed by clicks.
     */
    private ConsumptionStats.TimePeriod selectedPeriod;

    // ______________________________________________________________________________
    //  Other Method
    // ______________________________________________________________________________

    private void onPeriodClicked(int offset, View v)
    {
        // The offset is converted to a period with values()[offset] both for the analytics name
        // and for the stored setting.
        updateSelection(offset);
        AnalyticsLogger.logFilterBy(ConsumptionStats.TimePeriod.values()[offset].name());
        SettingsStore.getInstance().setTimePeriod(ConsumptionStats.TimePeriod.values()[offset]);
        NavigationController.getInstance().hideOverlay();
    }

    private void updateSelection(int activeOffset)
    {
        // Every row is restyled, not just the clicked one, so exactly one row ends up purple and
        // checked. For example, activeOffset 2 checks weeklyRadioButton and colours weeklyTextView
        // purple, while the other four turn white and unchecked.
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
                onPeriodClicked(offset, v);
            });
        }
        // An ordinal of 5 or more matches no row, so every row would be drawn unchecked.
        updateSelection(selectedPeriod.ordinal());
    }

    public static OverflowMenuEnergyReport newInstance()
    {
        OverflowMenuEnergyReport menu = new OverflowMenuEnergyReport();
        menu.selectedPeriod = SettingsStore.getInstance().getTimePeriod();
        return menu;
    }

    // ______________________________________________________________________________
    //  Overridden Methods
    // ______________________________________________________________________________

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setupRows needs rootView to be assigned first.
        rootView = inflater.inflate(R.layout.overflow_menu_energy_report, null);
        setupRows();
        return rootView;
    }
}
