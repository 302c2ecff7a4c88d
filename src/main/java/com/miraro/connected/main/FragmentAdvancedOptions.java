/*
 * Shows the advanced controls for one room, chosen from the device categories the room contains.
 * newInstance stores the room, onCreateView inflates the layout and populateOptions fills the
 * panel; back closes the overlay.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.colors.DeviceCategory;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;

import java.util.ArrayList;

public class FragmentAdvancedOptions extends BaseLifecycleFragment
{
    private DeviceGroup 	room;

    /**
     * Clears the panel first so repeated calls do not stack duplicates, then adds at most one view
     * per category in a fixed order: night light, brightness, fan speed. For example, a room with
     * lights and fans gets the brightness view above the fan view; a room with none of these
     * categories gets an empty panel.
     */
    private void populateOptions()
        {
        // Clear the advanced options panel
        LinearLayout advOptions = (LinearLayout) rootView.findViewById(R.id.advancedOptionsLinearLayout);
        advOptions.removeAllViews();
        ArrayList<DeviceCategory> categories = room.getCategories();
        // Display the controls by type
        if (categories.contains(DeviceCategory.NightLight))
            {
            NightLightView nightLightView = new NightLightView(getContext(), room);
            advOptions.addView(nightLightView);
            }
        if (categories.contains(DeviceCategory.Light))
            {
            LightingBrightnessView lightingBrightnessView = new LightingBrightnessView(getContext(), room);
            advOptions.addView(lightingBrightnessView);
            }
        if (categories.contains(DeviceCategory.Fan))
            {
            FanSpeedView fanSpeedView = new FanSpeedView(getContext(), room);
            advOptions.addView(fanSpeedView);
            }
        }

    public static BaseScreen newInstance(DeviceGroup room)
        {
        FragmentAdvancedOptions fragment = new FragmentAdvancedOptions();
        fragment.room = room;
        return fragment;
        }

    /**
     * Pops the overlay itself and returns true, so the caller treats the press as handled.
     */
    @Override
    public boolean onBackPressed()
        {
        NavigationController navigation = NavigationController.getInstance();
        navigation.popOverlapFragment();
        return true;
        }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_advanced_options, null);
        populateOptions();
        return rootView;
        }
}
