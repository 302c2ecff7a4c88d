/*
 * Shows a summary of a thermostat's advanced settings, with one row per setting that shows its
 * current value and, when tapped, opens that setting's editor as an overlay. The factory stores
 * the device and the temperature units to show. Creating the view inflates the layout, watches the
 * device flag and fills every row. After that, accept refreshes only the rows touched by each
 * product event for the same device. A units change re-reads the units before it refills the four
 * rows that depend on them. If the device flag turns false, the app returns to the home screen.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.colors.SetpointStep;
import app.colors.TemperatureRange;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.units.TemperatureUnit;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermoDiagnosticsFeature;
import com.miraro.connected.device.ThermostatTuningController;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentAdvancedControls extends BaseLifecycleFragment {

    /**
     * Set only by newInstance. Every binder, every row handler and every editor opened from here
     * read this same instance.
     */
    private AbstractDevice device;
    /**
     * Captured once in newInstance and replaced only on a display-units event. The deadband,
     * offset, span and units rows read this field rather than asking the device again.
     */
    private TemperatureUnit units;


    /**
     * Every row handler works the same way: it builds the matching editor for the same device and
     * shows it with showFragmentOverlap. That editor's back press pops the overlay and brings this
     * screen back.
     */
    private void onBrightnessClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentBrightness.newInstance(device));
    }

    private void onDeadbandClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentDeadband.newInstance(device));
    }

    private void onDiagnosticsClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentDiagnostics.newInstance(device));
    }

    private void onDisplayLockClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentDisplayLock.newInstance(device));
    }

    private void onDisplayTimeoutClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentDisplayTimeout.newInstance(device));
    }

    private void onFilterClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentFilter.newInstance(device));
    }

    private void onOffsetClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentOffset.newInstance(device));
    }

    private void onPreheatPrecoolClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentPreheatPrecool.newInstance(device));
    }

    private void onSpanClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentSpan.newInstance(device));
    }

    private void onTemperatureUnitsClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentTemperatureUnits.newInstance(device));
    }

    /**
     * The device has to come through this factory, because the row binders and observeDevice
     * dereference the field as soon as the view is created.
     */
    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentAdvancedControls fragment = new FragmentAdvancedControls();
        fragment.device = device;
        fragment.units = device.getThermostatController().getTempUnits();
        return fragment;
    }

    private void bindBrightness() {
        RelativeLayout layout = rootView.findViewById(R.id.brightnessRelativeLayout);
        // Each binder sets its row's click listener again on every refresh. A repeated call
        // replaces the old listener, so repeated refreshes never stack handlers.
        layout.setOnClickListener(v -> onBrightnessClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.brightnessTextView);
        // Shows the raw brightness number with a percent sign, so 70 becomes "70%".
        textView.setText(device.getDisplay().getBrightness() + "%");
    }

    private void bindDeadband() {
        RelativeLayout layout = rootView.findViewById(R.id.deadspanRelativeLayout);
        layout.setOnClickListener(v -> onDeadbandClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.deadspanTextView);
        // The device's deadband is snapped to the closest TemperatureRange constant and shown in
        // the current units, so the row uses the same labels as the deadband editor.
        textView.setText(TemperatureRange.closest(device.getTuning().getDeadband()).getValueText(units));
    }

    private void bindDiagnostics() {
        RelativeLayout layout = rootView.findViewById(R.id.diagnosticsRelativeLayout);
        layout.setOnClickListener(v -> onDiagnosticsClick(v));
        ThermoDiagnosticsFeature diagnostics = device.getDiagnostics();
        ImageView alertImageView = rootView.findViewById(R.id.alertImageView);
        // The alert icon shows only while diagnostics are flagged. GONE, unlike INVISIBLE, also
        // frees the icon's space.
        alertImageView.setVisibility((diagnostics.isFlagged()) ? View.VISIBLE : View.GONE);
    }

    private void bindDisplayLock() {
        RelativeLayout layout = rootView.findViewById(R.id.displayLockRelativeLayout);
        layout.setOnClickListener(v -> onDisplayLockClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.displayLockTextView);
        textView.setText((device.getLock().isLocked()) ? R.string.locked : R.string.unlocked);
    }

    private void bindDisplayTimeout() {
        RelativeLayout layout = rootView.findViewById(R.id.displayTimeoutRelativeLayout);
        layout.setOnClickListener(v -> onDisplayTimeoutClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.displayTimeoutTextView);
        // The seconds value is put into the localized seconds template, so a timeout of 60 becomes
        // that template filled with 60.
        textView.setText(String.format(AppUtils.getAppString(R.string.x_seconds_capitalized), device.getDisplay().getInactivityTimeout()));
    }

    private void bindFilter() {
        RelativeLayout layout = rootView.findViewById(R.id.filterRelativeLayout);
        layout.setOnClickListener(v -> onFilterClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.filterTextView);
        textView.setText(device.getFilterMonitor().getLifePercentText());
    }

    private void bindOffset() {
        RelativeLayout layout = rootView.findViewById(R.id.offsetRelativeLayout);
        layout.setOnClickListener(v -> onOffsetClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.offsetTextView);
        // The offset is stored in Celsius and is a difference, not an absolute temperature.
        double offsetCelsius = device.getTuning().getOffset();
        // Subtracting the converted zero cancels the fixed shift between scales and keeps only the
        // scale factor. With the usual Celsius-to-Fahrenheit formula, 2 becomes 35.6 − 32 = 3.6.
        double offset = TemperatureUnit.convert(offsetCelsius, TemperatureUnit.Celsius, units)
                - TemperatureUnit.convert(0, TemperatureUnit.Celsius, units);
        textView.setText(TemperatureUnit.format(null, offset, 1));
    }

    private void bindPreheatPrecool() {
        RelativeLayout layout = rootView.findViewById(R.id.preheatPrecoolRelativeLayout);
        layout.setOnClickListener(v -> onPreheatPrecoolClick(v));
        int val = device.getTuning().getRecoveryRate();
        TextView textView = (TextView) rootView.findViewById(R.id.preheatPrecoolTextView);
        // A recovery rate of zero or less shows as "off". Any value of 1 or more is shown as
        // minutes, so 15 fills the minutes template with 15.
        if(val < 1) {
            textView.setText(R.string.off);
        } else {
            textView.setText(AppUtils.getFormattedString(R.string.mins_format, val));
        }
    }

    private void bindSpan() {
        RelativeLayout layout = rootView.findViewById(R.id.spanRelativeLayout);
        layout.setOnClickListener(v -> onSpanClick(v));
        ThermostatTuningController controller = device.getTuning();
        TextView textView = (TextView) rootView.findViewById(R.id.spanTextView);
        // The span is snapped to the nearest SetpointStep, which then formats itself in the
        // current units.
        textView.setText(SetpointStep.nearest(controller.getSpan()).formatStep(units));
    }

    private void bindTemperatureUnits() {
        RelativeLayout layout = rootView.findViewById(R.id.temperatureUnitsRelativeLayout);
        layout.setOnClickListener(v -> onTemperatureUnitsClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.temperatureUnitsTextView);
        textView.setText(AppUtils.getAppString(units.getNameResId()));
    }

    private void observeDevice() {
        // The observer is added only when the LiveData has no observer at all. If one is already
        // attached, whoever owns it, this screen adds none of its own.
        if(!device.getFlagLiveData().hasObservers()) {
            device.getFlagLiveData().observe(this, present -> {
                // A null value is ignored. Only an explicit false leaves the advanced screens for
                // home.
                if ((present != null) && (present.booleanValue() == false)) {
                    NavigationController.getInstance().returnToHome();
                }
            });
        }
    }

    @Override
    public boolean accept(Event2 event) {
        // Events that arrive while the fragment is inactive are dropped, so no binder touches the
        // views then.
        if (isInactive()) return false;
        // Events that carry no ProductEvent are ignored.
        Enum e = event.getEnumOfType(ProductEvent.class);
        if (e != null) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Devices are compared by reference. Events for another device, or events with no
            // device parameter, change nothing.
            if (this.device == eventDevice) {
                ProductEvent productEvent = (ProductEvent)e;
                switch (productEvent) {
                    case THERMO_DISPLAY_BRIGHTNESS_CHANGED:
                        bindBrightness();
                        break;
                    case THERMO_DISPLAY_INACTIVITY_TIMEOUT_CHANGED:
                        bindDisplayTimeout();
                        break;
                    case THERMO_DIAGNOSTIC_INFO_CHANGED:
                        bindDiagnostics();
                        break;
                    case THERMO_LOCK_STATE_CHANGED:
                        bindDisplayLock();
                        break;
                    case THERMO_FILTER_LIFETIME_CHANGED:
                    case THERMO_FILTER_RUNTIME_CHANGED:
                        bindFilter();
                        break;
                    case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                        // The units field must be refreshed first, because the four binders after
                        // this line read it to format their values.
                        units = eventDevice.getThermostatController().getTempUnits();
                        bindTemperatureUnits();
                        bindOffset();
                        bindSpan();
                        bindDeadband();
                        break;
                    case THERMO_TUNING_OFFSET_CHANGED:
                        bindOffset();
                        break;
                    case THERMO_TUNING_SPAN_CHANGED:
                        bindSpan();
                        break;
                    case THERMO_TUNING_DEADBAND_CHANGED:
                        bindDeadband();
                        break;
                    case THERMO_TUNING_RECOVERY_RATE_CHANGED:
                        bindPreheatPrecool();
                        break;
                }
            }
        }
        // Every path returns false, including handled events.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        // Returning true marks the back press as handled after the overlay is popped.
        return true;
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. The base class decides where the returned view
        // is placed.
        rootView = inflater.inflate(R.layout.fragment_advanced_controls, null);
        // The flag observer is registered before the rows are filled, and every later event
        // refreshes rows on top of this first full fill.
        observeDevice();
        bindTemperatureUnits();
        bindFilter();
        bindPreheatPrecool();
        bindDiagnostics();
        bindOffset();
        bindSpan();
        bindDeadband();
        bindBrightness();
        bindDisplayTimeout();
        bindDisplayLock();
        return rootView;
    }

}
