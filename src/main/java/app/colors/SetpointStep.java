/*
 * Three setpoint increments, each pairing a Celsius step with a Fahrenheit step twice as large,
 * with lookup of the nearest constant by Celsius step and of the step for a chosen unit.
 */
package app.colors;

import app.units.TemperatureUnit;

public enum SetpointStep {

    One(.25f, .50f),
    Two(.50f, 1f),
    Three(1f, 2f);

    /**
     * Keeps the first constant with the smallest distance, because a tie does not replace it: 0.75
     * is 0.25 from both Two and Three and yields Two.
     */
    public static SetpointStep nearest(float celsiusStepMaybe) {
        SetpointStep nearestMatch = null;
        float closestDistanceMatch = 0;

        for(SetpointStep step : SetpointStep.values()) {
            float distance = Math.abs(celsiusStepMaybe - step.celsiusStep);
            if(nearestMatch == null || distance < closestDistanceMatch) {
                nearestMatch = step;
                closestDistanceMatch = distance;
            }
        }

        return nearestMatch;
    }

    private final float celsiusStep;
    private final float fahrenheitStep;

    private SetpointStep(float celsiusStep, float fahrenheitStep) {
        this.celsiusStep = celsiusStep;
        this.fahrenheitStep = fahrenheitStep;
    }

    /**
     * Returns 0 for a null unit or for any unit the switch does not handle.
     */
    public float stepFor(TemperatureUnit preferred) {
        if(preferred != null) {
            switch (preferred) {
            case Celsius:
                return this.celsiusStep;
            case Fahrenheit:
                return this.fahrenheitStep;
            }
        }
        return 0;
    }

    public String formatStep(TemperatureUnit preferred) {
        return TemperatureUnit.formatValue(null, stepFor(preferred));
    }
}
