/*
 * Edits a thermostat's display brightness with a slider. The factory reads the device's brightness
 * into the brightness field. Creating the view starts watching the device flag, then shows the
 * value as text and sets the slider to it. A brightness event for the same device re-reads the
 * value and resets both the text and the slider. If the flag turns false, the app returns home,
 * and a back press pops this overlay.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

/**
 * Brightness editor. Every user move of the slider is written to the device at once, and the
 * display is turned on.
 */
public class FragmentBrightness extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * This is the value shown on screen. It is set from the device at creation, from slider moves
     * by the user, and from brightness events.
     */
    private int brightness;

    private void bindSeekBar() {
        ValueSeekBar seekBar = rootView.findViewById(R.id.brightnessSeekBar);
        // The slider is set to the stored value before the listener is attached. Each call
        // attaches a new listener object in place of the previous one.
        seekBar.setValue(brightness);
        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {

            @Override
            public void onProgressChanged2(int value, boolean fromUser) {
                // Changes reported with fromUser false are not written back, so syncing the
                // slider cannot echo a value to the device.
                if(fromUser) {
                    // The field is updated before the text and the device, so both get the new
                    // value.
                    brightness = value;
                    updateBrightnessText();
                    device.getDisplay().setBrightness(brightness);
                    // The display is turned on for every reported step of a drag, not only when the
                    // drag ends.
                    device.getDisplay().turnOn();
                }
            }

            @Override
            public void onStartTracking() {
                // do nothing
            }

            @Override
            public void onStopTracking() {
                // do nothing
            }
        });
    }

    /**
     * Draws the field as a number with a percent sign, for example 45 becomes "45%".
     */
    private void updateBrightnessText() {
        TextView textView = (TextView) rootView.findViewById(R.id.brightnessTextView);
        textView.setText(brightness + "%");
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

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentBrightness fragment = new FragmentBrightness();
        fragment.device = device;
        // The starting brightness is captured here, before any view exists, so the first fill of
        // the view does not need to ask the device.
        fragment.brightness = fragment.device.getDisplay().getBrightness();
        return fragment;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) return false;
        Enum e = event.getEnumOfType(ProductEvent.class);
        if (e != null) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Devices are compared by reference, so brightness events for other devices leave this
            // screen alone.
            if (this.device == eventDevice) {
                ProductEvent productEvent = (ProductEvent)e;
                switch (productEvent) {
                    case THERMO_DISPLAY_BRIGHTNESS_CHANGED:
                        brightness = eventDevice.getDisplay().getBrightness();
                        updateBrightnessText();
                        // The slider is set again from the device value so that it follows changes
                        // made elsewhere. Echoing to the device is avoided by the fromUser check.
                        bindSeekBar();
                        break;
                }
            }
        }
        // Every path returns false, including the handled event.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_brightness, null);
        observeDevice();
        updateBrightnessText();
        bindSeekBar();
        return rootView;
    }

}
