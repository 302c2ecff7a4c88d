/*
 * Shows a two-option fan mode picker for one thermostat device, highlights the device's current
 * mode and writes the user's choice back to it. createView inflates the layout and calls
 * refreshSelection, which reads the mode and passes it to highlightOption. highlightOption colors
 * both options and wires each option's click to selectMode. A fan-mode event for this same device
 * triggers another refresh, and the device's flag LiveData sends the app home when it turns false.
 * The device must be supplied through newInstance before createView runs.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.events.ProductEvent;
import app.colors.FanMode;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentFanMode extends BaseLifecycleFragment {

    /**
     * Set only by newInstance; every method here dereferences it, so it must be in place before
     * createView.
     */
    private AbstractDevice device;

    /**
     * Highlights the choice before writing so the UI responds at once; the write goes out at once.
     * The option index goes straight into FanMode.fromInt, so
     * the layout order must match those values.
     */
    private void selectMode(int value, View view) {
        highlightOption(value);
        FanMode newFanMode = FanMode.fromInt(value);
        device.getThermostatFan().setFanMode(newFanMode);
    }

    private void refreshSelection() {
        // Uses the enum ordinal as the option index, so ordinal 0 highlights the first option and
        // 1 the second; any larger ordinal matches neither and leaves both gray.
        highlightOption(device.getThermostatFan().getFanMode().ordinal());
    }

    private void highlightOption(int optionIndex) {
        // Parallel arrays: position i in each refers to the same option, and i is also the value
        // handed to selectMode.
        int[] relativeLayoutResourceIds = {R.id.autoRelativeLayout, R.id.onRelativeLayout};
        int[] imageViewResourceIds = {R.id.autoImageView, R.id.onImageView};
        int[] textViewResourceIds = {R.id.autoTextView, R.id.onTextView};

        for (int i = 0; i < 2; i ++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int index = i;
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(relativeLayoutResourceIds[i]);
            ImageView imageView = (ImageView) rootView.findViewById(imageViewResourceIds[i]);
            TextView textView = (TextView) rootView.findViewById(textViewResourceIds[i]);
            // The listener is re-attached on every call and replaces the previous one, so each
            // refresh leaves one listener per option.
            relativeLayout.setOnClickListener((view) -> {
                selectMode(index, view);
            });
            // The selected option gets the purple ring with white icon and text; all others get
            // the gray ring and gray tint.
            if (i == optionIndex) {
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

    private void observeConnectivity() {
        // Bound to this fragment's lifecycle; a null value is ignored and only an explicit false
        // leaves the screen for home.
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentFanMode frag = new FragmentFanMode();
        frag.device = device;
        return frag;
    }

    @Override
    public boolean accept(Event2 event) {
        // When isInactive reports true the event is ignored before any view lookup.
        if (isInactive()) {
            return false;
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            // Reference comparison, so only events carrying this exact device object refresh the
            // screen.
            if (this.device == eventDevice) {
                switch (productEvent) {
                    case THERMO_FAN_MODE_CHANGED:
                        refreshSelection();
                        break;
                    default:

                        break;
                }
            }
        }
        // Returns false on every path, whether or not the event was handled.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes this overlay through the navigation controller, and the method returns true.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before refreshSelection, which looks up its children; the
        // layout is inflated without a parent.
        rootView = inflater.inflate(R.layout.fragment_fan_mode, null);
        observeConnectivity();
        refreshSelection();
        return rootView;
    }
}
