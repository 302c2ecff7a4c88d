/*
 * Lets the user pick one of three span steps for the device's tuning, shown as ring buttons. The
 * highlighted ring is the step nearest the device's current span. A tap highlights the tapped ring
 * and sends that step's Celsius value to the tuning. Labels are formatted in the stored display
 * unit, which is refreshed on a units-changed event, while a span-changed event redraws the
 * selection. The screen returns home when the device's flag live data reports false.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.colors.SetpointStep;
import app.eventbus.Event2;
import app.events.ProductEvent;
import app.screen.BaseScreen;
import app.units.TemperatureUnit;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.utilities.AppUtils;

public class FragmentSpan extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Used only to format the labels. The span sent to the device is always in Celsius.
     */
    private TemperatureUnit unit;

    /**
     * Highlights right away, then sends the span, so the tapped ring is selected without waiting
     * for any event.
     */
    private void onSpanClicked(int index, SetpointStep step, View view)
    {
        selectSpan(index);
        device.getTuning().setSpan(step.stepFor(TemperatureUnit.Celsius));
    }

    private void updateSpanSelection()
    {
        // nearest maps the stored span to a step, and its ordinal indexes the three views. The
        // order of SetpointStep must therefore match half, one, two.
        SetpointStep step = SetpointStep.nearest(device.getTuning().getSpan());
        selectSpan(step.ordinal());
    }

    private void selectSpan(int index)
    {
        // The view arrays follow SetpointStep.values() index by index, so that enum needs at least
        // three values.
        RelativeLayout[] parents = { (RelativeLayout) rootView.findViewById(R.id.halfRelativeLayout),
                (RelativeLayout) rootView.findViewById(R.id.oneRelativeLayout),
                (RelativeLayout) rootView.findViewById(R.id.twoRelativeLayout) };
        TextView[] textViews = { (TextView) rootView.findViewById(R.id.halfTextView),
                (TextView) rootView.findViewById(R.id.oneTextView),
                (TextView) rootView.findViewById(R.id.twoTextView) };
        for(int ii = 0; ii < parents.length; ii++) {
            // A final copy of the loop index, captured by the click lambda.
            final int i = ii;
            RelativeLayout parent = parents[i];
            TextView textView = textViews[i];
            SetpointStep step = SetpointStep.values()[i];

            textView.setText(step.formatStep(unit));
            // Listeners are reattached on every call and replace the earlier ones, so each always
            // carries its own index and step.
            parent.setOnClickListener(v -> onSpanClicked(i, step, v));

            // Only the matching index gets the purple ring and white text. Every other ring is
            // drawn gray.
            if(index == i) {
                textView.setBackgroundResource(R.drawable.ring_purple_thick);
                textView.setTextColor(AppUtils.getAppColor(R.color.white));
            } else {
                textView.setBackgroundResource(R.drawable.ring_gray_thick);
                textView.setTextColor(AppUtils.getAppColor(R.color.gray));
            }
        }
    }

    private void observeDeviceState() {

        device.getFlagLiveData().observe(this, present -> {
            if(present != null && !present)
            {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentSpan fragmentSpan = new FragmentSpan();
        fragmentSpan.device = device;
        fragmentSpan.unit = device.getThermostatController().getTempUnits();
        return fragmentSpan;
    }

    @Override
    public boolean accept(Event2 event)
    {
        if(isDetached())
        {
            return false;
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if(productEvent != null)
        {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            if(this.device == eventDevice) {

                switch(productEvent)
                {
                    case THERMO_TUNING_SPAN_CHANGED:
                    {
                        updateSpanSelection();
                    }
                    break;
                    case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                    {
                        // The unit is refreshed before the redraw, so the labels come out in the
                        // new unit.
                        unit = eventDevice.getThermostatController().getTempUnits();
                        updateSpanSelection();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
        // Returns false for every event, handled or not.
        return false;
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
        rootView = inflater.inflate(R.layout.fragment_span, null);

        observeDeviceState();

        // Needs rootView, so it runs after inflation. It draws the selection for the span held
        // when the screen opens.
        updateSpanSelection();
        return rootView;
    }
}
