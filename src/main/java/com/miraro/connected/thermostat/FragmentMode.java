/*
 * Shows four thermostat modes as selectable options for one device, highlights the current target
 * state and writes the user's choice to the thermostat controller. createView calls
 * refreshSelection, which maps the target state's index to an option. highlightOption then colors
 * the rows and wires their clicks to selectMode. A target heating/cooling state event for the same
 * device refreshes the highlight, and a false flag LiveData value returns home.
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

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentMode extends BaseLifecycleFragment {

    /**
     * Set only by newInstance and dereferenced by every method here.
     */
    private AbstractDevice device;

    /**
     * The option index is mapped through ThermostatMode.fromIndex. The order of the arrays below
     * must match those indices. Highlighting happens before the write, which goes out at once.
     */
    private void selectMode(int value, View view) {
        highlightOption(value);
        ThermostatController.ThermostatMode newMode = ThermostatController.ThermostatMode.fromIndex(value);
        device.getThermostatController().setTargetState(newMode);
    }

    private void refreshSelection() {
        // getIndex and fromIndex must share one numbering, so a state read back highlights the
        // option that would write it.
        highlightOption(device.getThermostatController().getTargetState().getIndex());
    }

    private void highlightOption(int optionIndex) {
        // Position i across the three arrays is one option, in the order auto, heat, cool, off,
        // and i is the index given to selectMode.
        int[] relativeLayoutResourceIds = {R.id.autoRelativeLayout, R.id.heatRelativeLayout, R.id.coolRelativeLayout, R.id.offRelativeLayout};
        int[] imageViewResourceIds = {R.id.autoImageView, R.id.heatImageView, R.id.coolImageView, R.id.offImageView};
        int[] textViewResourceIds = {R.id.autoTextView, R.id.heatTextView, R.id.coolTextView, R.id.offTextView};

        // An index outside 0 to 3 matches no row and leaves all four gray.
        for (int i = 0; i < 4; i ++) {
            final int index = i;
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(relativeLayoutResourceIds[i]);
            ImageView imageView = (ImageView) rootView.findViewById(imageViewResourceIds[i]);
            TextView textView = (TextView) rootView.findViewById(textViewResourceIds[i]);
            // The listener is replaced on each refresh, leaving one per row.
            relativeLayout.setOnClickListener((view) -> {
                selectMode(index, view);
            });
            // The selected row gets the purple ring and white tint; the rest get the gray ring and
            // gray tint.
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
        device.getFlagLiveData().observe(this, present -> {
            // Null is ignored; only an explicit false navigates home.
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentMode frag = new FragmentMode();
        frag.device = device;
        return frag;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) {
            return false;
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            // Identity check: events for other device objects are ignored.
            if (this.device == eventDevice) {
                switch (productEvent) {
                    case THERMO_TARGET_HEATING_COOLING_STATE_CHANGED:
                        refreshSelection();
                        break;
                    default:

                        break;
                }
            }
        }
        // Returns false on every path.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated into rootView before refreshSelection looks up its rows.
        rootView = inflater.inflate(R.layout.fragment_mode, null);
        observeConnectivity();
        refreshSelection();
        return rootView;
    }
}
