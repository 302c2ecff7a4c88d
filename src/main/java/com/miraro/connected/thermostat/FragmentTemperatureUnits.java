/*
 * Lets the user choose Fahrenheit or Celsius display for one thermostat device. createView
 * inflates the layout, starts watching the device's presence flag and paints the current unit.
 * That highlight pass is also what attaches the row click listeners, so the rows respond only
 * after the first paint. A tap highlights its row, writes the matching unit to the thermostat
 * controller and schedules a registry save. accept repaints when an event for this same device
 * reports a unit change. The device field is set only through newInstance and must be set before
 * createView, since every method reads it.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.units.TemperatureUnit;
import app.eventbus.Event2;
import app.events.ProductEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentTemperatureUnits extends BaseLifecycleFragment {
    private AbstractDevice device;

    private void observeConnection() {
        // The observer is tied to this fragment's lifecycle; only an explicit false sends the app
        // home, while null (no value yet) and true leave the screen open.
        this.device.getFlagLiveData().observe(this, present -> {
            if (present == null || present) {
                return;
            }

            NavigationController.getInstance().returnToHome();
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentTemperatureUnits fragment = new FragmentTemperatureUnits();
        fragment.device = device;
        return fragment;
    }

    @Override
    public boolean accept(Event2 event) {
        // Ignore events once this screen is closing.
        if (isClosing()) {
            return false;
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent == null) {
            return false;
        }

        // Make sure that this is the device that changed state and not some other random device.
        AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
        // This is an identity comparison, so an equal but distinct device object carried by the
        // event counts as another device.
        if (this.device != eventDevice) {
            return false;
        }

        switch (productEvent) {
            case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                refreshUnits();
                break;
            default:
                break;
        }

        // Every path returns false, including the one that refreshes the units.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the container's layout parameters are not applied to
        // the root view.
        rootView = inflater.inflate(R.layout.fragment_temperature_units, null);

        observeConnection();
        refreshUnits();
        return rootView;
    }

    private void refreshUnits() {
        //noinspection ConstantConditions
        int tempUnits = device.getThermostatController().getTempUnits().getIndex();
        // The unit index picks the row in updateUnitHighlight: 0 is the Fahrenheit row and 1 the
        // Celsius row.
        updateUnitHighlight(tempUnits);
    }

    private void onUnitSelected(int index, View view) {
        // The highlight follows the tapped index directly rather than reading the unit back from
        // the device.
        updateUnitHighlight(index);

        ThermostatController thermo = device.getThermostatController();
        TemperatureUnit units = TemperatureUnit.fromIndex(index);

        thermo.setTempUnits(units);
        DeviceRegistry.getInstance().scheduleSave();
    }

    private void updateUnitHighlight(int unitIndex) {
        //noinspection ConstantConditions
        int [] relativeIds = new int [] {R.id.fahrenheitRelativeLayout, R.id.celsiusRelativeLayout};
        int [] imageIds = new int [] {R.id.fahrenheitImageView, R.id.celsiusImageView};
        int [] textIds = new int [] {R.id.fahrenheitTextView, R.id.celsiusTextView};

        // Each pass reattaches a click listener to both rows, replacing any earlier one; a
        // unitIndex outside 0..1 leaves both rows gray.
        for(int index = 0; index < relativeIds.length; index++) {
            RelativeLayout relativeLayout = rootView.findViewById(relativeIds[index]);
            ImageView imageView = rootView.findViewById(imageIds[index]);
            TextView textView = rootView.findViewById(textIds[index]);

            // A final copy lets the lambda capture this row's index, since the loop variable
            // itself cannot be captured.
            final int id = index;
            relativeLayout.setOnClickListener(view -> {
                onUnitSelected(id, view);
            });

            if (index == unitIndex) {
                imageView.setBackgroundResource(R.drawable.ring_purple_thick);
                imageView.setColorFilter(AppUtils.getAppColor(R.color.white));
                textView.setTextColor(AppUtils.getAppColor(R.color.white));
            } else {
                imageView.setBackgroundResource(R.drawable.ring_gray_thick);
                imageView.setColorFilter(AppUtils.getAppColor(R.color.gray));
                textView.setTextColor(AppUtils.getAppColor(R.color.gray));
            }
        }
    }
}
