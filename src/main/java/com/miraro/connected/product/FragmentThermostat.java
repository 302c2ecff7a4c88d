/*
 * Shows a thermostat's detail screen: the current temperature, the target setpoint with up/down
 * arrows and an arc control, the mode, fan, humidity and override rows, and a weekly schedule
 * graph with day tabs. newInstance stores the device's controller, fan, tuning and display objects
 * in fields, and every update method and both arrow listeners read them. onCreateView inflates the
 * layout and runs each update method once. After that, accept takes bus events for this device or
 * its connection and re-runs only the update methods that event affects. Taps open overlay screens
 * through NavigationController, and the day tabs and the graph keep each other on the same day.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.ProductEvent;
import app.colors.FanMode;
import app.screen.BaseScreen;
import app.units.TemperatureUnit;
import app.eventbus.Event2;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.ui.view.IDevTabLayout;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.device.ThermostatDisplay;
import com.miraro.connected.device.ThermostatFan;
import com.miraro.connected.device.ThermostatOverride;
import com.miraro.connected.device.ThermostatTuningController;
import com.miraro.connected.main.FragmentScheduleLockout;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.thermostat.FragmentAdvancedControls;
import com.miraro.connected.thermostat.FragmentFanMode;
import com.miraro.connected.thermostat.FragmentHumidity;
import com.miraro.connected.thermostat.FragmentMode;
import com.miraro.connected.thermostat.FragmentOverrideCurrent;
import com.miraro.connected.thermostat.FragmentOverrideMode;
import com.miraro.connected.thermostat.FragmentScheduleDetails;
import com.miraro.connected.thermostat.ThermostatArcControl;
import com.miraro.connected.thermostat.ViewThermostatGraph;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.AutoRepeatTouchListener;

public class FragmentThermostat extends FragmentProduct
{
    /**
     * These four fields are set only in newInstance from the device, so a fragment built any other
     * way leaves them null and the first update method fails.
     */
    private ThermostatController thermostatState;
    private ThermostatFan      fanState;
    private ThermostatTuningController schedule;
    /**
     * Only turnOn is called on it, after each change made with the up or down arrow.
     */
    private ThermostatDisplay  updater;
    
    // off while the tab is moved because the graph was scrolled, so the graph is not moved back
    private boolean tabListenerEnabled = true;
    
    /**
     * Bound to the add text by bindAddSchedule and opens the schedule details overlay for this
     * device with false as the second argument.
     */
    private void openScheduleDetails2(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentScheduleDetails.newInstance(this.device, false));
    }
    
    /**
     * Click handlers take the clicked View only so they fit View.OnClickListener as method
     * references; they ignore it and open an overlay for this device.
     */
    private void openFanMode(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentFanMode.newInstance(this.device));
    }
    
    private void openHumidity(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentHumidity.newInstance(this.device));
    }
    
    private void openMode(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentMode.newInstance(this.device));
    }
    
    /**
     * The mode passed in is the one captured when updateOverrideMode last ran, not a fresh read.
     * Off opens the screen that starts an override, and any other value, null included, opens the
     * current-override screen.
     */
    private void openOverrideMode(final ThermostatOverride.ThermostatOverrideMode overrideMode, final View v)
    {
        if (overrideMode == ThermostatOverride.ThermostatOverrideMode.Off)
        {
            NavigationController.getInstance().showFragmentOverlap(FragmentOverrideMode.newInstance(this.device));
        }
        else
        {
            NavigationController.getInstance().showFragmentOverlap(FragmentOverrideCurrent.newInstance(this.device));
        }
    }
    
    /**
     * Bound to the text inside the override banner, and it opens the current-override screen
     * whatever the mode is.
     */
    private void openOverrideCurrent(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentOverrideCurrent.newInstance(this.device));
    }
    
    /**
     * Tab listener set in setupScheduleTabs, where position is the day index 0 to 6 that the graph
     * also uses. When a day is picked it scrolls the graph there and highlights that tab.
     */
    private void onScheduleTabSelected(final ViewThermostatGraph graph, final int position)
    {
        if (this.tabListenerEnabled)
        {
            graph.scrollToDay(position);
            this.highlightScheduleTab(position);
        }
    }
    
    /**
     * Graph listener. If the graph lands on day 3 while tab 1 is selected, tab 3 is selected and
     * highlighted. The flag is off only around selectTab, so onScheduleTabSelected does nothing
     * during that call. If tab 3 is already selected, nothing happens.
     */
    private void onGraphDayScrolled(final IDevTabLayout tabLayout, final int day)
    {
        if (tabLayout.getCurrentPosition() != day)
        {
            this.tabListenerEnabled = false;
            tabLayout.selectTab(day, true);
            this.highlightScheduleTab(day);
            this.tabListenerEnabled = true;
        }
    }
    
    private void openAdvancedControls(final View v)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentAdvancedControls.newInstance(this.device));
    }
    
    /**
     * Every update method looks its views up in rootView on each call, so none may run before
     * onCreateView has inflated it. accept enforces this with viewReady.
     */
    private void updateCurrentTemperature()
    {
        final TextView currentTemperatureTextView = (TextView) this.rootView.findViewById(R.id.currentTemperatureTextView);
        
        currentTemperatureTextView.setText(this.thermostatState.getCurrentTempText());
    }
    
    /**
     * The on state of the fan icon is true when the mode is On or when the diagnostics flag is
     * set, so a fan in another mode that is running still shows as on. The label is the mode's
     * toString.
     */
    private void updateFanMode()
    {
        final LinearLayout fanModeLinearLayout = (LinearLayout) this.rootView.findViewById(R.id.fanModeLinearLayout);
        final ViewProductType viewProductType = (ViewProductType) this.rootView.findViewById(R.id.fanModeViewProductType);
        
        // flag 0x8 marks the fan as running
        viewProductType.setOn(this.fanState.getFanMode() == FanMode.On || (this.device.getDiagnostics().getSensorValue() & 0x8) == 0x8);
        
        fanModeLinearLayout.setOnClickListener(FragmentThermostat.this::openFanMode);
        
        final TextView fanModeTextView = (TextView) this.rootView.findViewById(R.id.fanModeTextView);
        
        fanModeTextView.setText(this.fanState.getFanMode().toString());
    }
    
    private void updateHumidity()
    {
        final RelativeLayout relativeLayout = (RelativeLayout) this.rootView.findViewById(R.id.humidityRelativeLayout);
        relativeLayout.setOnClickListener(FragmentThermostat.this::openHumidity);
        
        final TextView humidityTextView = (TextView) this.rootView.findViewById(R.id.humidityTextView);
        
        // The cast truncates rather than rounds, so a humidity of 45.9 shows as 45%.
        humidityTextView.setText((int) this.getDevice().getThermostatController().getCurrentHumidity() + "%");
    }
    
    /**
     * The mode row shows the target state. The heating/cooling text shows the current state.
     */
    private void updateMode()
    {
        final LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.modeLinearLayout);
        
        linearLayout.setOnClickListener(FragmentThermostat.this::openMode);
        
        final TextView modeTextView = (TextView) this.rootView.findViewById(R.id.modeTextView);
        
        modeTextView.setText(this.thermostatState.getTargetState().getLabel());
    }
    
    /**
     * The click lambda captures the mode read here, which is why accept calls this again on each
     * override change to rebind it. When the mode is null, the text keeps whatever it showed
     * before.
     */
    private void updateOverrideMode()
    {
        final LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.overrideModeLinearLayout);
        
        final ThermostatOverride.ThermostatOverrideMode overrideMode = this.getDevice().getThermostatOverride().getOverrideMode();
        
        linearLayout.setOnClickListener(v -> FragmentThermostat.this.openOverrideMode(overrideMode, v));
        
        final TextView overrideModeTextView = (TextView) this.rootView.findViewById(R.id.overrideModeTextView);
        
        if (overrideMode != null)
        {
            overrideModeTextView.setText(overrideMode.getDisplayNameRes());
        }
    }
    
    /**
     * The banner is visible only while the device is reachable and the mode is Override or Hold.
     * Off, null or an unreachable device give GONE, so the row takes no space.
     */
    private void updateOverrideVisibility()
    {
        final RelativeLayout relativeLayout = (RelativeLayout) this.rootView.findViewById(R.id.overrideModeRelativeLayout);
        final ThermostatOverride.ThermostatOverrideMode overrideMode = this.getDevice().getThermostatOverride().getOverrideMode();
        
        relativeLayout.setVisibility(this.getDevice().getConnection().isReachable() && (overrideMode == ThermostatOverride.ThermostatOverrideMode.Override || overrideMode == ThermostatOverride.ThermostatOverrideMode.Hold) ? View.VISIBLE : View.GONE);
        
        final TextView overrideModeTextView = (TextView) this.rootView.findViewById(R.id.overrideModeTextView2);
        
        overrideModeTextView.setOnClickListener(FragmentThermostat.this::openOverrideCurrent);
    }
    
    /**
     * The scheduling-restricted banner follows the connection's flag each time this runs. Tapping
     * it opens the lockout screen with false as its argument.
     */
    private void updateSchedulingRestriction()
    {
        final LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.schedulingRestrictedLinearLayout);
        
        linearLayout.setVisibility(this.getDevice().getConnection().isSchedulingRestricted() ? View.VISIBLE : View.GONE);
        
        linearLayout.setOnClickListener(v -> NavigationController.getInstance().showFragmentOverlap(FragmentScheduleLockout.newInstance(false)));
    }
    
    /**
     * The graph redraws from the device it was given in setupScheduleTabs, so it needs that call
     * to have run first.
     */
    private void refreshGraph()
    {
        final ViewThermostatGraph viewThermostatGraph = (ViewThermostatGraph) this.rootView.findViewById(R.id.thermostatGraph);
        
        viewThermostatGraph.refresh();
    }
    
    /**
     * Redraws everything tied to the setpoint: the arc, the target text, the arrows, the range
     * labels, the mode badge, the deadband row and both setpoint sides. It runs on target, unit,
     * deadband and heating/cooling events and after each arrow click. It rebinds the same two
     * listener instances each time.
     */
    private void updateTemperatureControls()
    {
        final ThermostatController.ThermostatMode mode = this.thermostatState.getState();
        final TemperatureUnit temperatureUnit = this.thermostatState.getTempUnits();
        final float targetTemp = this.thermostatState.getTargetTemp();
        
        final ThermostatArcControl thermostatArcControl = (ThermostatArcControl) this.rootView.findViewById(R.id.thermostatArcControl);
        
        thermostatArcControl.updateFromDevice(this.thermostatState, this.schedule);
        
        final TextView temperatureTextView = (TextView) this.rootView.findViewById(R.id.temperatureTextView);
        
        temperatureTextView.setText(this.thermostatState.getTargetTempText());
        temperatureTextView.setTextColor(mode.getTextColor());
        
        this.updateHeatingCoolingText();
        
        // This is exact float equality, so the down arrow is tinted as disabled only when the
        // target equals the unit minimum exactly. Touches still reach the listener, which does its
        // own bound check.
        final boolean downEnabled = targetTemp != temperatureUnit.getMinTemp();
        
        final ImageView downImageView = (ImageView) this.rootView.findViewById(R.id.downImageView);
        
        downImageView.setOnTouchListener(this.downListener);
        downImageView.setOnKeyListener(this.downListener);
        downImageView.setColorFilter(AppUtils.getAppColor(downEnabled ? R.color.transparent : R.color.primary_background_with_transparency));
        
        // Same rule at the top: with the target equal to the unit maximum, the up arrow gets the
        // translucent tint.
        final boolean upEnabled = targetTemp != temperatureUnit.getMaxTemp();
        
        final ImageView upImageView = (ImageView) this.rootView.findViewById(R.id.upImageView);
        
        upImageView.setOnTouchListener(this.upListener);
        upImageView.setOnKeyListener(this.upListener);
        upImageView.setColorFilter(AppUtils.getAppColor(upEnabled ? R.color.transparent : R.color.primary_background_with_transparency));
        
        final TextView leftTextView = (TextView) this.rootView.findViewById(R.id.leftTextView);
        // The range labels under the arc show the unit's minimum and maximum with a degree sign
        // appended.
        leftTextView.setText(temperatureUnit.getMinTemp() + "\u00b0");
        
        final TextView rightTextView = (TextView) this.rootView.findViewById(R.id.rightTextView);
        rightTextView.setText(temperatureUnit.getMaxTemp() + "\u00b0");
        
        final ImageView heatingCoolingImageView = (ImageView) this.rootView.findViewById(R.id.heatingCoolingImageView);
        
        // The badge is hidden for Off. In every other mode its icon, background and tint all come
        // from the current mode.
        heatingCoolingImageView.setVisibility(mode == ThermostatController.ThermostatMode.Off ? View.GONE : View.VISIBLE);
        heatingCoolingImageView.setImageResource(mode.getIconRes());
        heatingCoolingImageView.setBackgroundResource(mode.getBackgroundColor());
        heatingCoolingImageView.setColorFilter(mode.getTextColor());
        
        final LinearLayout deadbandLinearLayout = (LinearLayout) this.rootView.findViewById(R.id.deadbandLinearLayout);
        
        // The deadband row depends on the target mode and is visible only for Auto. Otherwise it
        // is INVISIBLE rather than GONE, so it keeps its space and the layout does not shift.
        deadbandLinearLayout.setVisibility(this.thermostatState.getTargetState() != ThermostatController.ThermostatMode.Auto ? View.INVISIBLE : View.VISIBLE);
        
        // Both colours come from the current mode through colorFor. Each is applied to the icon
        // and the setpoint text on its own side.
        final int heatingColor = mode.colorFor(ThermostatController.ThermostatMode.Heat);
        final int coolingColor = mode.colorFor(ThermostatController.ThermostatMode.Cool);
        
        final ImageView heatingImageView = (ImageView) this.rootView.findViewById(R.id.heatingImageView);
        
        heatingImageView.setColorFilter(heatingColor);
        
        final TextView heatingTextView = (TextView) this.rootView.findViewById(R.id.heatingTextView);
        
        // The heating side shows the controller's minimum-temperature text and the cooling side
        // shows its maximum.
        heatingTextView.setText(this.thermostatState.getMinTempText());
        heatingTextView.setTextColor(heatingColor);
        
        final ImageView coolingImageView = (ImageView) this.rootView.findViewById(R.id.coolingImageView);
        
        coolingImageView.setColorFilter(coolingColor);
        
        final TextView coolingTextView = (TextView) this.rootView.findViewById(R.id.coolingTextView);
        
        coolingTextView.setText(this.thermostatState.getMaxTempText());
        coolingTextView.setTextColor(coolingColor);
    }
    
    private void bindViewAllOptions()
    {
        final RelativeLayout relativeLayout = (RelativeLayout) this.rootView.findViewById(R.id.viewAllOptionsRelativeLayout);
        
        relativeLayout.setOnClickListener(FragmentThermostat.this::openAdvancedControls);
    }
    
    /**
     * Reads the current state, not the target state, for both the label and its colour.
     */
    private void updateHeatingCoolingText()
    {
        final TextView heatingCoolingTextView = (TextView) this.rootView.findViewById(R.id.heatingCoolingTextView);
        
        heatingCoolingTextView.setText(this.thermostatState.getState().getLabel());
        heatingCoolingTextView.setTextColor(this.thermostatState.getState().getTextColor());
    }
    
    private void bindAddSchedule()
    {
        final TextView addTextView = (TextView) this.rootView.findViewById(R.id.addTextView);
        
        addTextView.setOnClickListener(FragmentThermostat.this::openScheduleDetails2);
    }
    
    /**
     * Use this, not the constructor. It sets the device and fills the four cached fields that the
     * update methods and arrow listeners need.
     */
    public static BaseScreen newInstance(final AbstractDevice device)
    {
        final FragmentThermostat result = new FragmentThermostat();
        result.setDevice(device);
        
        result.thermostatState = device.getThermostatController();
        result.fanState = device.getThermostatFan();
        result.schedule = device.getTuning();
        result.updater = device.getDisplay();
        return result;
    }
    
    /**
     * Returns false once detached. Before viewReady, events go straight to super because the
     * update methods need rootView. A DeviceEvent is handled only when its connection is this
     * device's connection, and a ProductEvent only when its device is this device; both are
     * checked by identity. One event can carry both and trigger both blocks. Every path after the
     * detach check ends in super.accept, after the local redraws.
     */
    @Override
    public boolean accept(final Event2 event)
    {
        if (this.isDetached())
        {
            return false;
        }
        
        if (this.viewReady)
        {
            DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
            ProductDevice eventConnection = (ProductDevice) event.getParamOfType(ProductDevice.class);
            
            if (deviceEvent != null && eventConnection == this.getDevice().getConnection())
            {
                switch (deviceEvent)
                {
                    case FOUND_SCHEDULING_RESTRICTED_PAIRING:
                    case SCHEDULE_UPDATED:
                    case SCHEDULE_ALL_CLEARED:
                        this.updateSchedulingRestriction();
                        this.refreshGraph();
                        break;
                    
                    case STATE_EVENT:
                        // Read without a null check, so a STATE_EVENT must carry a StateEvent.
                        // Only entering INITIALIZED refreshes the screen; all other transitions
                        // are ignored.
                        final DeviceStateListener.StateEvent stateEvent = (DeviceStateListener.StateEvent) event.getParamOfType(DeviceStateListener.StateEvent.class);
                        
                        if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED))
                        {
                            this.updateSchedulingRestriction();
                            this.updateTemperatureControls();
                            this.updateCurrentTemperature();
                            this.refreshGraph();
                        }
                        break;
                }
            }
            
            ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            
            if (productEvent != null && eventDevice == this.getDevice())
            {
                switch (productEvent)
                {
                    case THERMO_CURRENT_TEMP_CHANGED:
                        this.updateCurrentTemperature();
                        break;
                    
                    case THERMO_TARGET_TEMP_CHANGED:
                        this.updateTemperatureControls();
                        break;
                    
                    case THERMO_FAN_MODE_CHANGED:
                        this.updateFanMode();
                        break;
                    
                    // A change of units changes every shown temperature, so the controls, the
                    // current reading and the graph are redrawn together.
                    case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                        this.updateTemperatureControls();
                        this.updateCurrentTemperature();
                        this.refreshGraph();
                        break;
                   
                    case THERMO_TUNING_DEADBAND_CHANGED:
                        this.updateTemperatureControls();
                        break;
                    
                    // The banner, the override row and its captured click mode, and the graph all
                    // depend on the override, so all three are refreshed.
                    case THERMO_OVERRIDE_CHANGED:
                        this.updateOverrideVisibility();
                        this.updateOverrideMode();
                        this.refreshGraph();
                        break;
                   
                    case THERMO_CURRENT_HUMIDITY_CHANGED:
                        this.updateHumidity();
                        break;
                    
                    // A change in target or current heating/cooling state affects both the
                    // target-based mode row and the current-state badge and text, so both cases
                    // run the same updates.
                    case THERMO_TARGET_HEATING_COOLING_STATE_CHANGED:
                    case THERMO_CURRENT_HEATING_COOLING_STATE_CHANGED:
                        this.updateTemperatureControls();
                        this.updateMode();
                        this.updateHeatingCoolingText();
                        break;
                }
            }
            
            return super.accept(event);
        }
        else
        {
            return super.accept(event);
        }
    }
    
    /**
     * Back always pops the overlap fragment and reports the event as handled.
     */
    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }
    
    /**
     * Binds the graph to the device, then labels the first seven tab children with shortDayLabels.
     * The tab layout needs at least seven children, each a ViewGroup whose first child is a
     * TextView, or the casts fail. Both sync listeners are installed and day 0 starts highlighted.
     */
    @Override
    protected void setupScheduleTabs()
    {
        IDevTabLayout tabLayout = rootView.findViewById(R.id.schedulesTabLayout);
        ViewThermostatGraph graph = rootView.findViewById(R.id.thermostatGraph);
        graph.setProduct(device);
        for (int i = 0; i < 7; ++i)
        {
            ViewGroup v = (ViewGroup) tabLayout.getChildAt(i);
            TextView t = (TextView) v.getChildAt(0);
            t.setText(shortDayLabels[i]);
        }
        
        tabLayout.setTabContentDescriptions(dayNames);
        tabLayout.setOnTabChangedListener(position -> onScheduleTabSelected(graph, position));
        graph.setOnDayScrollListener(day -> onGraphDayScrolled(tabLayout, day));
        highlightScheduleTab(0);
    }
    
    /**
     * Wraps the click handler and serves as both touch and key listener for the down arrow. Each
     * click lowers the target by the unit's decrement step for the current value, but only while
     * the target is above the minimum. For example, with a target of 21 and a step of 0.5 the new
     * target is 20.5. At the minimum, a click only redraws.
     */
    private final AutoRepeatTouchListener downListener = new AutoRepeatTouchListener(new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            float targetTemp = FragmentThermostat.this.thermostatState.getTargetTemp();
            TemperatureUnit temperatureUnit = FragmentThermostat.this.device.getThermostatController().getTempUnits();
            
            if (targetTemp > FragmentThermostat.this.thermostatState.getTempUnits().getMinTemp())
            {
                FragmentThermostat.this.thermostatState.setTargetTemperature(targetTemp - temperatureUnit.getDecrementStep(targetTemp));
                // The new target is set on the controller (which writes it to the device), then
                // updater turns the thermostat's display on.
                FragmentThermostat.this.updater.turnOn();
            }
            
            // Redraws even when nothing changed, so the arrow tint and arc match the controller
            // after every click.
            FragmentThermostat.this.updateTemperatureControls();
        }
    });
    
    /**
     * Mirror of downListener: it raises the target by the increment step while the target is below
     * the unit maximum, turns the display on, and always redraws.
     */
    private final AutoRepeatTouchListener upListener = new AutoRepeatTouchListener(new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            float targetTemp = thermostatState.getTargetTemp();
            TemperatureUnit temperatureUnit = device.getThermostatController().getTempUnits();
            
            if (targetTemp < thermostatState.getTempUnits().getMaxTemp())
            {
                FragmentThermostat.this.thermostatState.setTargetTemperature(targetTemp + temperatureUnit.getIncrementStep(targetTemp));
                updater.turnOn();
            }
            
            FragmentThermostat.this.updateTemperatureControls();
        }
    });
    
    
    /**
     * The layout is inflated with no parent. rootView must be set before any update call.
     * setupScheduleTabs runs last to bind the graph to the device. The view is returned directly
     * rather than through super.onCreateView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.fragment_thermostat, null);
        
        this.bindToolbarTitle();
        this.updateReachability();
        this.bindProductImages();
        this.updateFirmwareFromDevice();
        this.updateSchedulingRestriction();
        this.updateCurrentTemperature();
        this.updateTemperatureControls();
        this.updateOverrideVisibility();
        this.updateMode();
        this.updateFanMode();
        this.updateHumidity();
        this.updateOverrideMode();
        this.bindViewAllOptions();
        this.bindAddSchedule();
        this.setupScheduleTabs();
        return this.rootView;
    }
    
    @Override
    public void onRemoving()
    {
    }
}
