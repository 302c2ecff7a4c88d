package com.miraro.connected.device;

import app.ui.util.MathUtils;
import app.units.TemperatureUnit;
import app.colors.TemperatureRange;
import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.text.DecimalFormat;

/**
 * Controller for the thermostat
 */

public class ThermostatController extends DeviceFeature
{
    private TemperatureUnit tempUnits = TemperatureUnit.DEFAULT;
    /**
     * Both temperatures are cached in Celsius, as read from the device. Conversion to display
     * units happens only on the way out, through roundToDisplay.
     */
    private float currentTemp = 0;
    private float targetTemp = 0;
    private float currentHumidity;
    private float targetHumidity;
    private ThermostatMode currentState = ThermostatMode.DEFAULT;
    private ThermostatMode targetState = ThermostatMode.DEFAULT;
    private long tempUnitsIid;
    private long currentTempIid;
    private long targetTempIid;
    private long currentStateIid;
    private long targetStateIid;
    private long currentHumidityIid;
    private long targetHumidityIid;

    /**
     * Set up the controller
     * @param device Device to serve
     */
    public ThermostatController(ProductDevice device)
    {
        super(device);
    }

    /**
     * Fetch the current characteristic values from the device
     */
    @Override
    protected void refreshState()
    {
        // Ids are resolved first because both the value reads and the notify callbacks below are
        // keyed by them.
        tempUnitsIid = device.getGoIPDevice().getCharIid( GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.TEMPERATURE_DISPLAY_UNITS);
        currentTempIid = device.getGoIPDevice().getCharIid( GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.CURRENT_TEMPERATURE);
        targetTempIid = device.getGoIPDevice().getCharIid( GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.TARGET_TEMPERATURE);
        currentStateIid = device.getGoIPDevice().getCharIid( GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.CURRENT_HEATING_COOLING_STATE);
        targetStateIid = device.getGoIPDevice().getCharIid(GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.TARGET_HEATING_COOLING_STATE);
        currentHumidityIid = device.getGoIPDevice().getCharIid( GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.CURRENT_RELATIVE_HUMIDITY);
        targetHumidityIid = device.getGoIPDevice().getCharIid( GoIPUuids.THERMOSTAT_SERVICE, GoIPUuids.TARGET_RELATIVE_HUMIDITY);

        GoIPService s = device.getGoIPDevice().getService( device.getGoIPDevice().getAid(), GoIPUuids.THERMOSTAT_SERVICE);
        GoIPCharacteristic c;

        // Integer characteristics are used directly as enum ordinals, so the declaration order of
        // TemperatureUnit and ThermostatMode must match the device's encoding. A value past the
        // last constant throws ArrayIndexOutOfBoundsException.
        c = s.getCharacteristic(tempUnitsIid);                     tempUnits = TemperatureUnit.values()[c.getValue_int()];
        c = s.getCharacteristic(currentTempIid);                   currentTemp = c.getValue_float();
        c = s.getCharacteristic(targetTempIid);                    targetTemp = c.getValue_float();
        c = s.getCharacteristic(currentStateIid);                  currentState = ThermostatMode.values()[c.getValue_int()];
        c = s.getCharacteristic(targetStateIid);                   targetState = ThermostatMode.values()[c.getValue_int()];
        c = s.getCharacteristic(currentHumidityIid);               currentHumidity = c.getValue_float();
        c = s.getCharacteristic(targetHumidityIid);                targetHumidity = c.getValue_float();
        // After the initial snapshot, these callbacks keep each cached field in step with device
        // notifications and fire the matching product event.
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), tempUnitsIid, (Object o) -> onTempUnitsChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), currentTempIid, (Object o) -> onCurrentTempChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), targetTempIid, (Object o) -> onTargetTempChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), currentStateIid, (Object o) -> onCurrentStateChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), targetStateIid, (Object o) -> onTargetStateChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), currentHumidityIid, (Object o) -> onCurrentHumidityChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), targetHumidityIid, (Object o) -> onTargetHumidityChanged(o));
    }

    private void onTempUnitsChanged(Object value)
    {
        int newIndex = ((Number)value).intValue();
        tempUnits = TemperatureUnit.values()[newIndex];
        notifyEvent(ProductEvent.THERMO_TEMP_DISPLAY_UNITS_CHANGED);
    }
    
    private void onCurrentTempChanged(Object value)
    {
        // Expects a boxed Float, and any other Number type throws ClassCastException. The humidity
        // handlers accept any Number.
        currentTemp = (Float)value;
        notifyEvent(ProductEvent.THERMO_CURRENT_TEMP_CHANGED);
    }

    private void onTargetTempChanged(Object value)
    {
        targetTemp = (Float)value;
        notifyEvent(ProductEvent.THERMO_TARGET_TEMP_CHANGED);
    }

    private void onCurrentStateChanged(Object value)
    {
        int newIndex = ((Number)value).intValue();
        currentState = ThermostatMode.values()[newIndex];
        notifyEvent(ProductEvent.THERMO_CURRENT_HEATING_COOLING_STATE_CHANGED);
    }

    private void onTargetStateChanged(Object value)
    {
        int newIndex = ((Number)value).intValue();
        targetState = ThermostatMode.values()[newIndex];
        notifyEvent(ProductEvent.THERMO_TARGET_HEATING_COOLING_STATE_CHANGED);
        // Entering Auto through a device notification also pushes the cached setpoint back, the
        // same as a local change does.
        sendAutoSetpoint();
    }

    private void onCurrentHumidityChanged(Object value)
    {
        currentHumidity = ((Number)value).floatValue();
        notifyEvent(ProductEvent.THERMO_CURRENT_HUMIDITY_CHANGED);
    }

    private void onTargetHumidityChanged(Object value)
    {
        targetHumidity = ((Number)value).floatValue();
        notifyEvent(ProductEvent.THERMO_TARGET_HUMIDITY_CHANGED);
    }

    /**
     * Re-sends the cached Celsius setpoint only while the target mode is Auto. In every other mode
     * this does nothing.
     */
    private void sendAutoSetpoint()
    {
        if(targetState == ThermostatMode.Auto)
        {
            device.writeValue(this, device.getGoIPDevice().getAid(),
                              targetTempIid, targetTemp);
        }
    }
    
    private float currentTempValue()
    {
        return roundToDisplay(currentTemp);
    }

    // Calculate the max temperature for the current setpoint
    public String getMaxTempText()
    {
        ThermostatTuningController tuning = (ThermostatTuningController)device.getComponent(ThermostatTuningController.class);
        TemperatureUnit units = getTempUnits();
        // The deadband comes from the tuning component on the same device. closest maps it to a
        // TemperatureRange whose half range is taken in display units.
        TemperatureRange range = TemperatureRange.closest(tuning.getDeadband());

        // getTargetTemp is already in display units, so the bound is too.
        float max = getTargetTemp() + range.getHalfRange(units);
        if (units == TemperatureUnit.Celsius)
        {
            // Celsius bounds snap to the nearest half degree before clamping. For example, 22.0 +
            // 1.25 = 23.25, doubled to 46.5, rounded to 47, which gives 23.5. Fahrenheit is not
            // rounded here because formatTemp rounds it to a whole degree.
            max = Math.round(max * 2) / 2.0f;
            // 37.8 °C and 100 °F are the same ceiling (37.8 × 1.8 + 32 = 100.04). Likewise 10 °C
            // and 50 °F are the same floor in getMinTempText.
            if (max >  37.8f) max =  37.8f;
        }
        else if( max > 100) max = 100;

        return formatTemp(max);
    }

    // Calculate the min temperature for the current setpoint
    public String getMinTempText()
    {
        ThermostatTuningController tuning = (ThermostatTuningController)device.getComponent(ThermostatTuningController.class);
        TemperatureUnit units = getTempUnits();
        TemperatureRange range = TemperatureRange.closest(tuning.getDeadband());

        float min = getTargetTemp() + range.getNegativeHalfRange(units);
        if (units == TemperatureUnit.Celsius)
        {
            // Same half-degree snap as getMaxTempText, applied before the floor.
            min = Math.round(min * 2) / 2.0f;
            if (min < 10.0f) min = 10.0f;
        }
        else if( min < 50.0f) min = 50.0f;

        return formatTemp(min);
    }

    /** @return Current state of the thermostat */
    public ThermostatMode getState()
    {
        return currentState;
    }

    /** @return Target state of the thermostat */
    public ThermostatMode getTargetState()
    {
        return targetState;
    }

    /** @return The current humidity level of the thermostat as a percentage. */
    public float getCurrentHumidity()
    {
        return currentHumidity;
    }

    /** @return The target humidity level of the thermostat as a percentage.
     * */
    public float getTargetHumidity()
    {
        return targetHumidity;
    }

    // Get the target temperature of the thermostat as a number in display units
    public float getTargetTemp()
    {
        // For example, 21.0 °C reads as 70 in Fahrenheit (69.8 rounded) and as 21.0 in Celsius.
        return roundToDisplay(targetTemp);
    }

    // Get the current temperature of the thermostat
    public String getCurrentTempText()
    {
        return formatTemp(currentTempValue());
    }

    // Get the target temperature of the thermostat
    public String getTargetTempText()
    {
        return formatTemp(getTargetTemp());
    }

    // Get the units used for temperature display
    public TemperatureUnit getTempUnits()
    {
        return tempUnits;
    }

    /** Set the target state of the thermostat
     * @param mode State to set
     */
    public void setTargetState(ThermostatMode mode)
    {
        // Setters do nothing until a GoIP device is attached. They skip the write and the event
        // when the value is unchanged. The cache is updated before the write, so getters reflect
        // the new value immediately.
        if(device.getGoIPDevice() != null)
        {
            if(targetState == mode) return;

            // Assigned before sendAutoSetpoint so that its Auto check sees the new mode.
            targetState = mode;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    targetStateIid, targetState.ordinal());
            notifyEvent(ProductEvent.THERMO_TARGET_HEATING_COOLING_STATE_CHANGED);
            sendAutoSetpoint();
        }
    }

    /** Set the humidity to a given percentage
     * @param value Humidity setpoint expressed as a percentage
     */
    public void setTargetHumidity(float value)
    {
        if(device.getGoIPDevice() != null)
        {
            if(targetHumidity == value) return;

            targetHumidity = value;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    targetHumidityIid, targetHumidity);
            notifyEvent(ProductEvent.THERMO_TARGET_HUMIDITY_CHANGED);
        }
    }
    /** Set the target temperature of the thermostat
     * @param value Temperature expressed in Celsius or Fahrenheit depending on the displayed units of
     * the thermostat.
     */
    public void setTargetTemperature(float value)
    {
        if(device.getGoIPDevice() != null)
        {
            //Convert to C
            float celsiusValue = (float) TemperatureUnit.convert(value, tempUnits, TemperatureUnit.Celsius);

            if(targetTemp == celsiusValue) return;

            targetTemp = celsiusValue;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    targetTempIid, celsiusValue);
            notifyEvent(ProductEvent.THERMO_TARGET_TEMP_CHANGED);
        }
    }

    /** Set the units to display for temperature data
     * @param value TemperatureUnit.Celsius or TemperatureUnit.Fahrenheit
     */
    public void setTempUnits(TemperatureUnit value)
    {
        if(device.getGoIPDevice() != null)
        {
            if(tempUnits == value) return;

            // Only the unit preference changes. The Celsius setpoint is not rewritten, and the
            // display getters simply convert it differently from now on.
            tempUnits = value;

            device.writeValue( this, device.getGoIPDevice().getAid(),
                    tempUnitsIid, tempUnits.ordinal());
            notifyEvent(ProductEvent.THERMO_TEMP_DISPLAY_UNITS_CHANGED);
        }
    }

    /**
     * Convert a temperature to the user's display units. The user's display units may be Celsius or
     * Fahrenheit.
     *
     * @param temperatureC
     *          the temperature in Celsius.
     */
    private float toDisplayUnits(float temperatureC)
    {
        return (float) TemperatureUnit.convert(temperatureC, TemperatureUnit.Celsius, tempUnits);
    }

    /**
     * Round a temperature for display.
     *
     * @param cTemp
     *          the raw temperature in Celsius.
     */
    public float roundToDisplay(float cTemp)
    {
        if (tempUnits == TemperatureUnit.Fahrenheit)
        {
            // Fahrenheit rounds to whole degrees and Celsius to one decimal place.
            return Math.round(toDisplayUnits(cTemp));
        }
        else
        {
            float temp = toDisplayUnits(cTemp);

            return MathUtils.roundToPlaces(temp, 1 );
        }
    }



    /** Formats a temperature for display.
     *
     * @param temperature
     *          Temperature in display units
     *
     * @return The temperature, formatted and rounded for display, as a String
     *
     */
    public String formatTemp(float temperature)
    {
        // The argument is already in display units, and no conversion happens here.
        if (tempUnits == TemperatureUnit.Fahrenheit)
        {
            return Math.round(temperature) + "°";
        }
        else
        {
            // DecimalFormat follows the default locale, so the separator may be a comma. Celsius
            // always shows one decimal, so 21 becomes "21.0°".
            DecimalFormat df = new DecimalFormat("0.0");

            return df.format(temperature) + "°";
        }
    }

    /**
     * The list of Thermostat operation modes; the ordinals of these values are written directly as the
     * characteristic value.
     */
    public enum ThermostatMode
    {
        /**
         * Declaration order defines the ordinals written to and read from the state
         * characteristics. Reordering these constants changes the values on the wire.
         */
        Off(R.string.off, R.string.empty_string, R.color.transparent, R.color.transparent,R.color.white),
        Heat(R.string.heat, R.string.heating, R.drawable.icon_small_heat, R.color.primary_background, R.color.medium_red),
        Cool(R.string.cool, R.string.cooling, R.drawable.icon_small_cool, R.color.primary_background,R.color.medium_blue),
        Auto(R.string.auto, R.string.empty_string, R.color.transparent, R.color.transparent, R.color.white),
        Schedule(R.string.empty_string, R.string.empty_string, R.color.transparent, R.color.transparent, R.color.white);

        final static ThermostatMode DEFAULT = Off;

        private final String label;
        private final int textColor;
        private final int iconRes;
        private final int backgroundColor;


        ThermostatMode(int nameId, int stateNameId, int iconId, int bgColorId, int textColorId)
        {
            // Label and text color are resolved once, when the enum class initializes. Icon and
            // background stay as resource ids.
            this.label = AppUtils.getAppString(nameId);
            AppUtils.getAppString(stateNameId);
            this.iconRes = iconId;
            this.backgroundColor = bgColorId;
            this.textColor = AppUtils.getAppColor(textColorId);
        }

        /** @return Localized description of the mode */
        public String getLabel()
        {
            return label;
        }

        /** @return Resource ID of the mode's icon */
        public int getIconRes()
        {
            return iconRes;
        }

        /**
         * Maps the index to the value of this enum
         * @return This enum value
         * @param index the index in the array
         * */
        public static ThermostatMode fromIndex(int index)
        {
            // Display order (Auto, Heat, Cool, Off) differs from ordinal order, so these indexes
            // must not be sent to the device. Any index other than 0 to 2 maps to Off.
            switch (index)
            {
                case 0:
                    return Auto;
                case 1:
                    return Heat;
                case 2:
                    return Cool;
                default:
                    return Off;
            }
        }

       /** @return Display index of the mode, the inverse of fromIndex */
        public int getIndex()
        {
            switch (this)
            {
                case Auto:
                    return 0;
                case Heat:
                    return 1;
                case Cool:
                    return 2;
                case Off:
                    return 3;
                default:
                    return 4;

            }
        }

        /** @return Background color for the button */
        public int getBackgroundColor()
        {
            return backgroundColor;
        }

        /** @return Text color for the button */
        public int getTextColor()
        {
            return textColor;
        }

        public int colorFor(ThermostatMode mode)
        {
            // Only the selected mode gets its own text color. Every other mode shows gray.
            if( mode == this)
                return getTextColor();
            else return AppUtils.getAppColor(R.color.gray);
        }
       
    }

}
