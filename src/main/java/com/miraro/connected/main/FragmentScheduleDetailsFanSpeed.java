/*
 * Lets the user pick Low, Medium or High fan speed for a schedule with a six-step slider or three
 * tap zones. The product image spins at the chosen speed's percent as a preview. Tap zones set the
 * slider to 1, 3 or 5. The slider callback maps each pair of steps to a speed, snaps the slider to
 * that speed's weight and refreshes the preview. Done posts FAN_SPEED_SCHEDULE_SELECTED with
 * device and speed; Remove posts null. A null input starts at High and hides remove.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.colors.FanSpeed;
import app.eventbus.EventBus;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

class FragmentScheduleDetailsFanSpeed extends BaseLifecycleFragment
{

    private AbstractDevice device;
    private FrameLayout lowZone;
    private FrameLayout midZone;
    private FrameLayout highZone;
    private ValueSeekBar speedSlider;
    /**
     * Set to High by newInstance when none is given, so it is non-null while the view is built.
     */
    private FanSpeed speed = null;
    private FanSpeed lastSelectedSpeed;

    private boolean hasExistingSchedule = true;

    FragmentScheduleDetailsFanSpeed()
    {
        FanSpeed defaultSpeed = FanSpeed.High;
    }

    // region Button Actions ------------------------------------------------------------------------

    private void onLowClicked(View vw)
    {
        // 1, 3 and 5 are the first step of each pair the slider listener maps to a speed.
        speedSlider.setValue(1);
    }

    private void onMidClicked(View vw)
    {
        speedSlider.setValue(3);
    }

    private void onHighClicked(View vw)
    {
        speedSlider.setValue(5);
    }

    private void onRemoveClicked(View vw)
    {
        speed = null;
        onRightOptionClicked();
    }

    // endregion

    // region Text View Updating --------------------------------------------------------------------

    private void updateLevelText()
    {
        ViewProductType vw = (ViewProductType) rootView.findViewById(R.id.viewProductType);
        TextView levelTextView = (TextView) rootView.findViewById(R.id.levelTextView);
        // Reads percent and label from the current speed; the preview spins at that percent.
        int value = speed.getPercent();
        String label = speed.getLabel();
        vw.startFanRotation(value);
        levelTextView.setText(label);
    }

    // endregion

    // region Seek Bar and Zone Taps ----------------------------------------------------------------

    private void setupSpeedControls()
    {
        // Set up tap zones
        lowZone.setOnClickListener(vw -> onLowClicked(vw));
        midZone.setOnClickListener(vw -> onMidClicked(vw));
        highZone.setOnClickListener(vw -> onHighClicked(vw));

        // The slider starts at the weight of the incoming speed.
        speedSlider.setValue(speed.getWeight());
        speedSlider.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener()
        {
            @Override
            public void onProgressChanged2(int progress, boolean fromUser)
            {
                // 1,2 mean low, 3,4 mean mid, 5,6 mean high
                switch (progress)
                {
                    case 1:
                    case 2:
                        speed = FanSpeed.Low;
                        break;
                    case 3:
                    case 4:
                        speed = FanSpeed.Medium;
                        break;
                    case 5:
                    case 6:
                        speed = FanSpeed.High;
                        break;
                }

                // Snaps the slider to the chosen speed's weight, so a drag to 4 resolves to Medium
                // and settles on Medium's weight.
                speedSlider.setValue(speed.getWeight());
                lastSelectedSpeed = speed;
                updateLevelText();
            }

            @Override
            public void onStartTracking()
            {

            }
        });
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
        EventBus.getInstance().postWithArgs(ProductEvent.FAN_SPEED_SCHEDULE_SELECTED, device, speed);
        onBackPressed();
    }

    @Override
    public boolean onBackPressed()
    {
        // Back
        NavigationController.getInstance().slideDown();
        return true;
    }

    public static BaseScreen newInstance(AbstractDevice device, FanSpeed speed)
    {
        FragmentScheduleDetailsFanSpeed fragment = new FragmentScheduleDetailsFanSpeed();

        fragment.device = device;
        // A missing speed defaults to High and marks the schedule as new.
        if (speed == null)
        {
            speed = FanSpeed.High;
            fragment.hasExistingSchedule = false;
        }
        fragment.speed = speed;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_schedule_details_fanspeed, null);
        // The slider and zones must be found here before setupSpeedControls attaches listeners to
        // them.
        speedSlider = (ValueSeekBar) rootView.findViewById(R.id.segmentedSliderSeekBar);
        lowZone = (FrameLayout) rootView.findViewById(R.id.tapZoneLow);
        midZone = (FrameLayout) rootView.findViewById(R.id.tapZoneMid);
        highZone = (FrameLayout) rootView.findViewById(R.id.tapZoneHigh);

        rootView.findViewById(R.id.tapZoneLowLine);
        rootView.findViewById(R.id.tapZoneMidLine);
        rootView.findViewById(R.id.tapZoneHighLine);


        setupSpeedControls();
        updateLevelText();
        setupRemoveButton();

        return rootView;
    }
}
