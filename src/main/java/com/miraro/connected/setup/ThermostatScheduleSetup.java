/*
 * Walks the user through building a thermostat schedule as a series of sub-screens inside one
 * setup step, one for each ThermostatStep value in declaration order. stepIndex tracks the current
 * sub-screen: handleDirection sets it on entry, and moveStep shifts it, handing control back to
 * the flow once it passes either end. Each customized sub-screen's schedule is stored in the setup
 * data's map, keyed by its ThermostatStep. Forward builds and stores the schedule, and Skip
 * removes it. The displayed temperature unit comes from the product's thermostat controller and is
 * refreshed by product events.
 */
package com.miraro.connected.setup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import app.units.TemperatureUnit;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.Temperature;

import java.util.Map;

public class ThermostatScheduleSetup extends SetupFlow.SetupState<ThermostatScheduleSetup.ThermostatScheduleAction> {

    /**
     * Index into ThermostatStep.values(); it stays in the range 0 to 5 while a sub-screen is
     * shown. For example, 0 is LetsCreateASchedule and 5 is Summary.
     */
    private int stepIndex;
    /**
     * Holds Fahrenheit when the controller cannot supply a unit.
     */
    private final MutableLiveData<TemperatureUnit> temperatureUnitLiveData = new MutableLiveData<>();

    public ThermostatScheduleSetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    /**
     * Only assigns screen for the current index. Showing it is left to the caller.
     */
    private void showStep() {
        ThermostatStep step = ThermostatStep.values()[stepIndex];
        switch (step) {
            case Summary: {
                screen = new FragmentThermostatScheduleSummary(this);
                break;
            }
            case LetsCreateASchedule: {
                screen = new FragmentSetupGeneric<>(this, R.layout.fragment_lets_create_thermostat_schedule, null, ThermostatScheduleAction.Back, R.id.addMyProductTextView, ThermostatScheduleAction.Forward);
                break;
            }
            default: {
                // A schedule saved by an earlier Forward takes precedence over the built-in
                // defaults, so going back to a sub-screen shows the user's values.
                Map<Object, ScheduleManager.Schedule> map = getSetupData().getStateByDevice();
                if (map.get(step) != null) {
                    ScheduleManager.Schedule schedule = map.get(step);
                    screen = new FragmentThermostatSchedule(this, step.getLayoutId(), schedule);
                }
                else {
                    // weekendOnly true becomes 1 and false becomes 0. The default temperature is
                    // always built in Fahrenheit. Example: WhenYouWakeUp starts at hour 8, minute
                    // 0, 70 degrees Fahrenheit.
                    screen = new FragmentThermostatSchedule(this, step.getLayoutId(), step.getHour(), step.getMinute(), step.isWeekendOnly() ? 1 : 0, new Temperature(step.getTemperature(), TemperatureUnit.Fahrenheit));
                }
            }
            break;
        }
    }

    /**
     * Forward slides forward; every other direction slides back.
     */
    private void applyTransition(BaseScreen oldScreen, BaseScreen newScreen, SetupFlow.Direction direction) {
        if (direction == SetupFlow.Direction.Forward) {
            NavigationController.getInstance().showFragmentSlideForward(newScreen);
        }
        else {
            NavigationController.getInstance().showFragmentSlideBack(newScreen);
        }
    }

    /**
     * Example: at index 5 (Summary), a delta of 1 gives 6, which is past the end, so the flow
     * moves forward out of this step. At index 0, a delta of -1 moves the flow backward. Within
     * the range, only the sub-screen changes. An out-of-range index is left as it is until
     * handleDirection resets it on the next entry.
     */
    private void moveStep(int delta) {
        SetupFlow.Direction direction = delta > 0 ? SetupFlow.Direction.Forward : SetupFlow.Direction.Backward;
        stepIndex += delta;
        if (stepIndex < 0 || stepIndex >= ThermostatStep.values().length) {
            owner.requestMove(direction);
        }
        else {
            BaseScreen oldScreen = screen;
            showStep();
            applyTransition(oldScreen, screen, direction);
        }
    }

    public LiveData<TemperatureUnit> getTemperatureUnit() {
        return temperatureUnitLiveData;
    }

    @Override
    protected void handleState(ThermostatScheduleAction state, Object value1, Object value2) {
        // Read before moveStep changes the index, so the map entry belongs to the sub-screen the
        // action came from.
        ThermostatStep step = ThermostatStep.values()[stepIndex];
        Map<Object, ScheduleManager.Schedule> map = getSetupData().getStateByDevice();
        switch (state) {
            case SkipCreatingThisSchedule: {
                if (step.isCustomized()) {
                    // Skipping removes any schedule saved earlier for this sub-screen.
                    // Non-customized sub-screens never have an entry to remove.
                    map.remove(step);
                }
                moveStep(1);
                break;
            }
            case Forward: {
                if (step.isCustomized()) {
                    // The cast holds because showStep creates a FragmentThermostatSchedule for
                    // every customized step.
                    map.put(ThermostatStep.values()[stepIndex], ((FragmentThermostatSchedule) screen).buildSchedule());
                }
                moveStep(1);
                break;
            }
            case Back: {
                moveStep(-1);
                break;
            }
        }
    }

    @Override
    void onStart() {
        showStep();
    }

    /**
     * The step is always entered. Arriving forward starts at LetsCreateASchedule, and arriving
     * backward starts at Summary. Any other direction keeps the current index.
     */
    @Override
    boolean handleDirection(SetupFlow.Direction direction) {
        switch (direction) {
            case Forward: {
                stepIndex = 0;
                break;
            }
            case Backward: {
                stepIndex = ThermostatStep.values().length - 1;
                break;
            }
        }
        TemperatureUnit layoutUnit = TemperatureUnit.Fahrenheit;
        // Every exception type is caught, including a null product or controller.
        try {
            layoutUnit = getProduct().getThermostatController().getTempUnits();
        }
        catch (Exception e) {
            // Something is missing, keep the default of Fahrenheit
        }
        // postValue delivers the unit asynchronously, while consumesEvent uses setValue.
        temperatureUnitLiveData.postValue(layoutUnit);
        return true;
    }

    @Override
    public boolean consumesEvent(Event2 event) {
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice device = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
        // Only events for this step's own product are handled, and the product is compared by
        // reference.
        if (productEvent != null && device == getProduct()) {
            switch (productEvent) {
                case THERMO_TEMP_DISPLAY_UNITS_CHANGED: {
                    TemperatureUnit unit = device.getThermostatController().getTempUnits();
                    temperatureUnitLiveData.setValue(unit);
                    break;
                }
                default: {
                    // Not an interesting event, do nothing
                    break;
                }
            }
        }
        // The event is always reported as not consumed.
        return false;
    }

    public enum ThermostatScheduleAction {
        SkipCreatingThisSchedule,
        Forward,
        Back,
    }

    /**
     * Declaration order is the sub-screen order, and both handleDirection and moveStep depend on
     * it. The four middle entries are customized and carry default schedules. The first and last
     * use the no-argument constructor and have no layout or schedule.
     */
    public enum ThermostatStep {
        LetsCreateASchedule, //no temp/time/etc. info

        WhenYouWakeUp(R.layout.fragment_when_you_wake_up, 70f, 8, 0, false, R.drawable.ic_icon_thermo_wakeup),
        WhenYouLeaveForWork(R.layout.fragment_when_you_leave_for_work, 65f, 10, 0, false, R.drawable.ic_icon_thermo_leaving),
        WhenYouGetHomeFromWork(R.layout.fragment_when_you_get_home_from_work, 72f, 5, 30, true, R.drawable.ic_icon_thermo_arriving),
        WhenYouGoToBed(R.layout.fragment_when_you_go_to_bed, 68f, 10, 0, true, R.drawable.ic_icon_thermo_bedtime),

        Summary;

        /**
         * For non-customized entries these fields keep the Java defaults 0, 0f and false.
         */
        private int layoutId;
        private float temperature;
        private final boolean customized;
        private int hour;
        private int minute;
        private boolean weekendOnly;
        private int iconId;

        ThermostatStep() {
            customized = false;
        }

        /**
         * Arguments are, in order: layout, temperature, hour, minute, weekendOnly, icon. Example:
         * WhenYouGetHomeFromWork is hour 5, minute 30, 72 degrees, weekend only.
         */
        ThermostatStep(int layoutId, float temperature, int hour, int minute, boolean weekendOnly, int iconId) {
            customized = true;
            this.layoutId = layoutId;
            this.temperature = temperature;
            this.hour = hour;
            this.minute = minute;
            this.weekendOnly = weekendOnly;
            this.iconId = iconId;
        }

        int getLayoutId() {
            return layoutId;
        }

        float getTemperature() {
            return temperature;
        }

        int getHour() {
            return hour;
        }

        int getMinute() {
            return minute;
        }

        boolean isWeekendOnly() {
            return weekendOnly;
        }

        public int getIconId() {
            return iconId;
        }

        boolean isCustomized() {
            return customized;
        }
    }
}
