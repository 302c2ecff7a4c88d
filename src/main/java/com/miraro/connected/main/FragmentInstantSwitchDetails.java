/*
 * Detail screen for a secondary device status, showing its owner's thumbnail and name, a battery
 * bar and a delete option. The owner's LiveData feed the primary views and a power flag, and a
 * false flag sends the user home. The battery bar is sized once after the first layout pass,
 * because it needs the view's measured width.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.AppUtils;

import java.util.Random;

class FragmentInstantSwitchDetails extends FragmentSecondaryDetails
{

    private void onPrimaryClicked(View button)
    {
        // Starts the setup flow in the change-primary mode, with this screen's device as its data.
        SetupFlow.startWithData(SetupFlow.SetupMode.InstantSwitchChangePrimary, device);
    }

    public static BaseScreen newInstance(SecondaryStatusFeature.SecondaryStatus device)
    {
        FragmentInstantSwitchDetails fragment = new FragmentInstantSwitchDetails();
        fragment.device = device;
        return fragment;
    }

    private void updateBatteryLevel()
    {
        ImageView batteryLevelView = rootView.findViewById(R.id.batteryLevelFillImageView);

        SecondaryStatusFeature.BatteryLevel level = device.getBatteryLevel();
        // Returns early, leaving the bar as laid out, when there is no battery level or no
        // percent.
        if (level == null)
        {
            return;
        }

        float percentage = 0;

        Integer maybePercentage = level.getPercent();
        if (maybePercentage != null)
        {
            percentage = maybePercentage;
        }
        else
        {
            return;
        }

        // Converts the percent to a fraction clamped to 0..1. For example, 75 gives 0.75, 130
        // gives 1 and -5 gives 0.
        percentage = percentage / 100;
        percentage = Math.max(percentage, 0);
        percentage = Math.min(percentage, 1);

        batteryLevelView.setBackgroundColor(AppUtils.getAppColor(level.getColorRes()));

        float availableWidth = batteryLevelView.getWidth();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)batteryLevelView.getLayoutParams();

        float percentageOfSpaceToFill = 1.0F - percentage;

        // The right margin grows by the unfilled share of the width, added to whatever margin is
        // already set. With width 200 and 75 percent, 0.25 × 200 adds 50 pixels, and at 100
        // percent nothing is added.
        layoutParams.rightMargin += (int)(availableWidth * percentageOfSpaceToFill);

        batteryLevelView.setLayoutParams(layoutParams);
        batteryLevelView.requestLayout();
    }

    private void bindPrimaryViews()
    {
        ImageView thumbnail = rootView.findViewById(R.id.primaryThumbnailImageView);
        device.findOwner().getRectangleImageLiveData().observe(this, thumbnail::setImageBitmap);

        TextView name = rootView.findViewById(R.id.primaryNameTextView);
        device.findOwner().getCustomNameLiveData().observe(this, name::setText);

        RelativeLayout layout = rootView.findViewById(R.id.primaryRelativeLayout);
        layout.setOnClickListener(this::onPrimaryClicked);
    }

    private void observePowerState()
    {
        device.findOwner().getFlagLiveData().observe(this, powerState ->
        {
            // Null flag values are ignored, and only an explicit false returns to home.
            if (powerState != null && !powerState)
            {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_instant_switch_details, null);

        observePowerState();

        // The width read in updateBatteryLevel is zero until layout, so the update waits for the
        // first global layout. The listener removes itself so the bar is resized only once.
        final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if(viewTreeObserver.isAlive())
        {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateBatteryLevel();
                }
            });
        }

        bindPrimaryViews();
        refreshDetails();
        setDeleteVisible(true);

        return rootView;
    }

}
