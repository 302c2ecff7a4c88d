/*
 * Lets the user set a night light's schedule to on, off or neither by tapping two panels.
 * selectState toggles the choice: tapping the selected panel clears it back to null, and tapping
 * the other panel selects that one and greys the first. Panel highlight, preview and accessibility
 * descriptions all follow onState. Done posts NIGHTLIGHT_SCHEDULE_SELECTED with the device and
 * onState, which may be true, false or null, then slides down.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.colors.GroupState;
import app.eventbus.EventBus;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

public class FragmentScheduleDetailsNightLight extends BaseLifecycleFragment
{

    /**
     * Names which panel was tapped; the resulting three-way choice lives in onState.
     */
    private enum LightSelection
    {
        On, Off
    }

    private AbstractDevice device;
    /**
     * True means on, false means off, null means neither is selected.
     */
    private Boolean onState = null;

    private void selectState(LightSelection selection)
    {
        LinearLayout onLayout = (LinearLayout) rootView.findViewById(R.id.onLinearLayout);
        LinearLayout offLayout = (LinearLayout) rootView.findViewById(R.id.offLinearLayout);
        ViewProductType onVw = (ViewProductType) rootView.findViewById(R.id.onViewProductType);
        ViewProductType offVw = (ViewProductType) rootView.findViewById(R.id.offViewProductType);

        // For example, onState true plus a tap on On gives null, while onState false plus a tap on
        // On gives true.
        if (selection == LightSelection.On)
        {
            if (onState == null || !onState)
            {
                onLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
                onVw.setOnAnimated(true, false);

                offLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                offVw.setOnAnimated(false, false);

                onState = true;
            }
            else
            {
                // Tapping On while it is selected clears the choice; the off panel is already
                // grey.
                onLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                onVw.setOnAnimated(false, false);
                onState = null;
            }
        }
        else
        {
            // Off is selected
            if (onState == null || onState)
            {
                // The off panel previews the product in the MIXED state rather than with the
                // on/off animation.
                offLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
                offVw.setProductState(GroupState.MIXED);

                onLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                onVw.setOnAnimated(false, false);

                onState = false;
            }
            else
            {
                // Tapping Off while it is selected clears the choice.
                offLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                offVw.setOnAnimated(false, false);
                onState = null;
            }
        }
        // Refreshed after every toggle so screen readers match the highlight.
        updateContentDescriptions();
    }

    // region Button Actions ------------------------------------------------------------------------

    private void onOffClicked(View vw)
    {
        selectState(LightSelection.Off);
    }

    private void onOnClicked(View vw)
    {
        selectState(LightSelection.On);
    }

    // endregion

    // region Layout Setup --------------------------------------------------------------------------

    private void setupOffPanel()
    {
        LinearLayout offLayout = (LinearLayout) rootView.findViewById(R.id.offLinearLayout);
        ViewProductType offVw = (ViewProductType) rootView.findViewById(R.id.offViewProductType);
        offLayout.setOnClickListener((vw) -> onOffClicked(vw));
        // The off panel starts highlighted only when onState is false.
        if (onState != null && !onState)
        {
            offLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
            offVw.setProductState(GroupState.MIXED);
        }
    }

    private void setupOnPanel()
    {
        LinearLayout onLayout = (LinearLayout) rootView.findViewById(R.id.onLinearLayout);
        ViewProductType onVw = (ViewProductType) rootView.findViewById(R.id.onViewProductType);
        onLayout.setOnClickListener((vw) -> onOnClicked(vw));
        // The on panel starts highlighted only when onState is true.
        if (onState != null && onState)
        {
            onLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
            onVw.setOnAnimated(true, false);
        }
    }

    // endregion

    // region Accessibility -------------------------------------------------------------------------

    private void updateContentDescriptions()
    {
        LinearLayout onLayout = (LinearLayout) rootView.findViewById(R.id.onLinearLayout);
        LinearLayout offLayout = (LinearLayout) rootView.findViewById(R.id.offLinearLayout);
        // Each panel reads as its on or off string, a colon, then the selected or unselected
        // string.
        onLayout.setContentDescription(getString(R.string.on) + ": " + (onState != null && onState ? getString(R.string.selected) : getString(R.string.unselected)));
        offLayout.setContentDescription(getString(R.string.off) + ": " + (onState != null && !onState ? getString(R.string.selected) : getString(R.string.unselected)));
    }

    // endregion

    @Override
    public void onRightOptionClicked()
    {
        EventBus.getInstance().postWithArgs(ProductEvent.NIGHTLIGHT_SCHEDULE_SELECTED, device, onState);
        onBackPressed();

    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().slideDown();
        return true;
    }

    public static BaseScreen newInstance(AbstractDevice device, Boolean onState)
    {
        FragmentScheduleDetailsNightLight fragment = new FragmentScheduleDetailsNightLight();

        fragment.device = device;
        // Default night lights to on
        fragment.onState = onState == null ? true : onState;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_schedule_details_night_light, null);

        // Panels are styled from the starting state before the descriptions are set.
        setupOnPanel();
        setupOffPanel();
        updateContentDescriptions();

        return rootView;
    }
}
