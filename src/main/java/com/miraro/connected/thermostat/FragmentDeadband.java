/*
 * Edits a thermostat's deadband by choosing one of five levels shown as rings. The chosen
 * TemperatureRange drives the illustration, the two half-range labels and which ring is
 * highlighted. A click updates those views at once, then writes the value to the device in Celsius
 * and turns the display on. Deadband events from the device snap the stored value to the nearest
 * level and redraw. Units events redraw without changing the level. If the device flag turns
 * false, the app returns home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.colors.TemperatureRange;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.units.TemperatureUnit;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentDeadband extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * The selected level. It is set by snapping the device value in the factory and in the
     * deadband event, or directly from a clicked ring.
     */
    private TemperatureRange deadband;

    /**
     * The screen is updated before the device write, so the new selection shows without waiting
     * for the device. The value is sent in Celsius whatever the display units are.
     */
    private void onLevelClick(final int level, TemperatureRange range, View v) {
        highlightLevel(level);
        deadband = range;
        updateImage();
        updateLabels();
        device.getTuning().setDeadband(deadband.getValue(TemperatureUnit.Celsius));
        device.getDisplay().turnOn();
    }

    private void onWhatsADeadbandClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentWhatsADeadband.newInstance(device));
    }


    private void updateImage() {
        // The illustration and the spacer weight both depend only on the level. That is why this
        // method runs again on a units change without any new inputs.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.deadbandImageView);
        View middleView = rootView.findViewById(R.id.middleView);
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) middleView.getLayoutParams();
        // The middle spacer widens with the selected deadband level
        switch(deadband.ordinal()) {
            case 0:
                imageView.setImageResource(R.drawable.thermostat_deadband_2);
                leftParams.weight = 0.0f;
                break;
            case 1:
                imageView.setImageResource(R.drawable.thermostat_deadband_4);
                leftParams.weight = 0.3f;
                break;
            case 2:
                imageView.setImageResource(R.drawable.thermostat_deadband_6);
                leftParams.weight = 0.7f;
                break;
            case 3:
                imageView.setImageResource(R.drawable.thermostat_deadband_8);
                leftParams.weight = 1.0f;
                break;
            default:
                // The default branch covers ordinal 4 and any higher ordinal. Those levels get the
                // widest picture and a weight of 1.5.
                imageView.setImageResource(R.drawable.thermostat_deadband_10);
                leftParams.weight = 1.5f;
                break;
        }
        // The params are set again so the changed weight takes effect in the layout.
        middleView.setLayoutParams(leftParams);
    }

    private void updateSelection() {
        // The highlighted ring is found from the level's position in the enum, which matches the
        // order of the ring arrays below.
        highlightLevel(deadband.ordinal());
    }

    private void highlightLevel(final int level) {
        // The two arrays are indexed together with TemperatureRange.values(). Position i must be
        // the same level in all three, and the enum needs at least five constants for the loop.
        int[] layoutIds = new int[] {
                R.id.twoRelativeLayout,
                R.id.fourRelativeLayout,
                R.id.sixRelativeLayout,
                R.id.eightRelativeLayout,
                R.id.tenRelativeLayout
        };
        int[] textViewIds = new int[] {
                R.id.twoTextView,
                R.id.fourTextView,
                R.id.sixTextView,
                R.id.eightTextView,
                R.id.tenTextView
        };
        int i = 0;
        for(i = 0; i < layoutIds.length; i++) {
            TemperatureRange range;
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(layoutIds[i]);
            TextView textView = (TextView) rootView.findViewById(textViewIds[i]);
            range = TemperatureRange.values()[i];
            // The ring labels are rebuilt with the device's current units on every call, so a
            // units change also relabels the rings.
            textView.setText(range.getValueText(device.getThermostatController().getTempUnits()));
            final int index = i;
            // Click listeners are set again on every highlight pass. Each one captures its own
            // index and range.
            layout.setOnClickListener(v -> onLevelClick(index, range, v));
            // Only the ring whose index equals the level is drawn purple with white text. All the
            // other rings are drawn gray.
            if(i == level) {
                textView.setBackgroundResource(R.drawable.ring_purple_thick);
                textView.setTextColor(AppUtils.getAppColor(R.color.white));
            } else {
                textView.setBackgroundResource(R.drawable.ring_gray_thick);
                textView.setTextColor(AppUtils.getAppColor(R.color.gray));
            }
        }
    }

    private void updateLabels() {
        TemperatureUnit units = device.getThermostatController().getTempUnits();
        TextView leftTextView = (TextView) rootView.findViewById(R.id.leftTextView);
        TextView rightTextView = (TextView) rootView.findViewById(R.id.rightTextView);
        // The left label shows the negative half of the range and the right label the positive
        // half, so the pair spans the whole deadband around the setpoint.
        leftTextView.setText(deadband.getNegativeHalfRangeText(units));
        rightTextView.setText(deadband.getHalfRangeText(units));
    }

    private void observeDevice() {
        device.getFlagLiveData().observe(this, present -> {
            if(present != null) {
                // A null value is ignored. Only an explicit false sends the app home.
                if(present.booleanValue() == false) {
                    NavigationController.getInstance().returnToHome();
                }
            }
        });
    }

    private void bindWhatsADeadband() {
        TextView textView = rootView.findViewById(R.id.whatsADeadbandTextView);
        textView.setOnClickListener(v -> onWhatsADeadbandClick(v));
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentDeadband fragment = new FragmentDeadband();
        fragment.device = device;
        // The device's deadband is snapped to the closest of the levels, so a device value between
        // two levels still selects one ring.
        fragment.deadband = TemperatureRange.closest(fragment.device.getTuning().getDeadband());
        return fragment;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) return false;
        Enum e = event.getEnumOfType(ProductEvent.class);
        if (e != null) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Devices are compared by reference. Events for another device leave the screen alone.
            if (this.device == eventDevice) {
                ProductEvent productEvent = (ProductEvent)e;
                switch (productEvent) {
                    case THERMO_TUNING_DEADBAND_CHANGED:
                        // The device value is read again and snapped. If it lands on the same
                        // level, the redraw changes nothing.
                        deadband = TemperatureRange.closest(eventDevice.getTuning().getDeadband());
                        updateImage();
                        updateLabels();
                        updateSelection();
                        break;
                    case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                        // The level is kept as it is, and only the unit-dependent text changes on
                        // redraw.
                        updateImage();
                        updateLabels();
                        updateSelection();
                        break;
                }
            }
        }
        // Every path returns false, including the handled events.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_deadband, null);
        observeDevice();
        updateImage();
        updateLabels();
        // The image and the labels come first and the ring highlight last. This is the same order
        // accept uses.
        updateSelection();
        bindWhatsADeadband();
        return rootView;
    }

}
