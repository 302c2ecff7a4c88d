package app.units;

import android.content.Context;

import com.miraro.connected.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Temperature display units. Declaration order gives the ordinals written to and read from the
 * thermostat's display-units characteristic and the saved settings (0 Celsius, 1 Fahrenheit).
 * The display index used by the unit picker and the arc control lists Fahrenheit first.
 */
public enum TemperatureUnit {

    Celsius(1, R.string.celsius, 10f, 37.8f, .5f),
    Fahrenheit(0, R.string.fahrenheit, 50f, 100f, 1f),
    Kelvin(2, R.string.kelvin, 283.15f, 310.95f, .5f);

    public static final TemperatureUnit DEFAULT = Celsius;

    // Tolerance when deciding whether a value already lies on the step grid.
    private static final float GRID_EPSILON = 1e-3f;

    private final int index;
    private final int nameResId;
    private final float minimum;
    private final float maximum;
    private final float step;

    TemperatureUnit(int index, int nameResId, float minimum, float maximum, float step) {
        this.index = index;
        this.nameResId = nameResId;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
    }

    /**
     * The inverse of getIndex; an unknown index gives DEFAULT.
     */
    public static TemperatureUnit fromIndex(int index) {
        for (TemperatureUnit unit : values()) {
            if (unit.index == index) {
                return unit;
            }
        }
        return DEFAULT;
    }

    public static double convert(double value, TemperatureUnit from, TemperatureUnit to) {
        if (from == to) {
            return value;
        }
        return to.fromCelsius(from.toCelsius(value));
    }

    private double toCelsius(double value) {
        switch (this) {
            case Fahrenheit:
                return (value - 32.0) * 5.0 / 9.0;
            case Kelvin:
                return value - 273.15;
            default:
                return value;
        }
    }

    private double fromCelsius(double celsius) {
        switch (this) {
            case Fahrenheit:
                return celsius * 9.0 / 5.0 + 32.0;
            case Kelvin:
                return celsius + 273.15;
            default:
                return celsius;
        }
    }

    /**
     * Value with at most two decimals and a degree sign, e.g. 1.5 gives "1.5°" and 2.0 gives "2°".
     */
    public static String format(Context context, double value) {
        return format(context, value, 2);
    }

    public static String format(Context context, double value, int decimals) {
        return number(context, value, decimals) + "°";
    }

    /**
     * The bare number with at most two decimals, e.g. 0.25 gives "0.25".
     */
    public static String formatValue(Context context, float value) {
        return number(context, value, 2);
    }

    private static String number(Context context, double value, int decimals) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale));
        format.setMaximumFractionDigits(Math.max(0, decimals));
        return format.format(value);
    }

    /**
     * Position in the unit picker and code of the arc control: 0 Fahrenheit, 1 Celsius.
     */
    public int getIndex() {
        return index;
    }

    public int getUnitCode() {
        return index;
    }

    public int toControlUnits() {
        return index;
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * Lowest setpoint: 10 °C, 50 °F (the same floor in both units).
     */
    public float getMinimum() {
        return minimum;
    }

    /**
     * Highest setpoint: 37.8 °C, 100 °F.
     */
    public float getMaximum() {
        return maximum;
    }

    public float getMinTemp() {
        return minimum;
    }

    public float getMaxTemp() {
        return maximum;
    }

    public float getMinTemperature() {
        return minimum;
    }

    public float getMaxTemperature() {
        return maximum;
    }

    /**
     * Distance from value up to the next step of the unit's grid (half degrees Celsius and Kelvin,
     * whole degrees Fahrenheit): a value on the grid moves a full step, 21.3 °C moves to 21.5.
     */
    public float getIncrementStep(float value) {
        double next = (Math.floor(value / step + GRID_EPSILON) + 1) * step;
        return (float) (next - value);
    }

    /**
     * Distance from value down to the previous grid step: 21.3 °C moves to 21.0.
     */
    public float getDecrementStep(float value) {
        double previous = (Math.ceil(value / step - GRID_EPSILON) - 1) * step;
        return (float) (value - previous);
    }

    public float getIncrement(float value) {
        return getIncrementStep(value);
    }

    public float getDecrement(float value) {
        return getDecrementStep(value);
    }

    public float incrementStep(float value) {
        return getIncrementStep(value);
    }

    public float decrementStep(float value) {
        return getDecrementStep(value);
    }
}
