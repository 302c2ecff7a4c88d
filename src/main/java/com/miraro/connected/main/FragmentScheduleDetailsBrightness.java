/*
 * Lets the user pick a brightness level for a device's schedule with a seek bar and see a preview.
 * Done posts BRIGHTNESS_SCHEDULE_SELECTED with the device and level, then slides the screen down.
 * Remove posts a null level the same way. A null brightness passed to newInstance means there is
 * no existing schedule: the level starts at 100 and the remove button is hidden.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.eventbus.EventBus;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

class FragmentScheduleDetailsBrightness extends BaseLifecycleFragment
{
    private AbstractDevice device;
    /**
     * Non-null once newInstance runs; set to null only by the remove action just before posting.
     */
    private Integer brightness = null;
    /**
     * False only when newInstance received no brightness; controls whether remove is shown.
     */
    private boolean hasExistingSchedule = true;

    // region Seek Bar ------------------------------------------------------------------------------

    private void setupSeekBar()
    {
        ValueSeekBar seekBar = (ValueSeekBar) rootView.findViewById(R.id.brightnessSeekBar);
        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener()
        {
            @Override
            public void onStartTracking()
            {

            }

            @Override
            public void onValueChanged(float value, boolean fromUser)
            {
                // Only user changes update the level; the initial setValue below is shown by
                // updateLevelText instead.
                if (fromUser)
                {
                    // The float is truncated, so 57.8 becomes 57.
                    brightness = (int) value;
                    updateLevelText();
                }
            }

            @Override
            public void onStopTracking()
            {

            }
        });

        seekBar.setValue(brightness);
    }

    // endregion

    // region Text View Updating --------------------------------------------------------------------

    private void updateLevelText()
    {
        ViewProductType vw = (ViewProductType) rootView.findViewById(R.id.viewProductType);
        TextView levelTextView = (TextView) rootView.findViewById(R.id.levelTextView);
        vw.setBrightness(brightness);
        // Concatenation turns the number into text.
        levelTextView.setText(brightness + "");
    }

    // endregion

    // region Button Actions ------------------------------------------------------------------------

    private void onRemoveClicked(View vw)
    {
        brightness = null;
        onRightOptionClicked();
    }

    private void setupRemoveButton()
    {
        TextView removeButton = (TextView) rootView.findViewById(R.id.removeTextView);
        // Hidden when there is no existing schedule to remove.
        removeButton.setVisibility(hasExistingSchedule ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(vw -> onRemoveClicked(vw));
    }

    // endregion

    @Override
    public void onRightOptionClicked()
    {
        // Done
        EventBus.getInstance().postWithArgs(ProductEvent.BRIGHTNESS_SCHEDULE_SELECTED, device, brightness);
        onBackPressed();
    }

    @Override
    public boolean onBackPressed()
    {
        // Back
        NavigationController.getInstance().slideDown();
        return true;
    }

    public static BaseScreen newInstance(AbstractDevice device, Integer brightness)
    {
        FragmentScheduleDetailsBrightness fragment = new FragmentScheduleDetailsBrightness();

        fragment.device = device;
        // A missing level starts at 100 and marks the schedule as new.
        if (brightness == null)
        {
            brightness = 100;
            fragment.hasExistingSchedule = false;
        }
        fragment.brightness = brightness;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_schedule_details_brightness, null);

        setupSeekBar();
        // Shows the starting level, since the seek bar listener reacts only to user changes.
        updateLevelText();
        setupRemoveButton();

        return rootView;
    }
}
