/*
 * Holds a temperature value with its unit, stepped up or down by unit-specific amounts and
 * formatted with a degree sign. Each step rounds the value and then clamps it to the unit's
 * minimum and maximum. The constructors and setUnit store values as given.
 */
package com.miraro.connected.utilities;

import app.units.TemperatureUnit;

public class Temperature {

	private float value;

	private TemperatureUnit unit;

	/**
	 * Clamping runs after rounding, so rounding can never push the value past the bounds.
	 */
	private void normalize() {
		value = roundForDisplay(value);
		value = clamp(value);
	}

	public Temperature(float value, TemperatureUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	private float clamp(float value) {
		return Math.min(Math.max(value, unit.getMinimum()), unit.getMaximum());
	}

	public void decrement() {
		// The step size comes from the unit and may depend on the current value.
		float delta = unit.getDecrementStep(value);
		value -= delta;
		normalize();
	}

	public String format() {
		StringBuilder sb = new StringBuilder();
		if (unit == TemperatureUnit.Fahrenheit) {
			// Fahrenheit prints as an integer, so 70.6 gives 71°; other units keep one decimal, so
			// 21.46 gives 21.5°.
			sb.append((int) (roundForDisplay(getValue())));
		} else {
			sb.append(roundForDisplay(getValue()));
		}
		sb.append("°");
		return sb.toString();
	}

	public float getValue() {
		return value;
	}

	public TemperatureUnit getUnit() {
		return unit;
	}

	public void increment() {
		float delta = unit.getIncrementStep(value);
		value += delta;
		normalize();
	}

	public float roundForDisplay(float value) {
		return roundTo(value, false);
	}

	// Celsius and Kelvin round to halves when exact is set, otherwise to tenths
	private float roundTo(float value, boolean exact) {
		switch (unit) {
			case Celsius:
			case Kelvin:
				if (exact) {
					value = (float) (Math.round(2f * value)) / 2f;
				} else {
					value = (float) (Math.round(10f * value)) / 10f;
				}
				break;
			case Fahrenheit:
				value = Math.round(value);
				break;
		}
		return value;
	}

	public void setUnit(TemperatureUnit newUnit) {
		if (newUnit == unit) {
			return;
		}
		// The converted value is not rounded or clamped until the next step.
		float convertedValue = (float) TemperatureUnit.convert(value, unit, newUnit);
		value = convertedValue;
		unit = newUnit;
	}

	public Temperature(Temperature other) {
		value = other.value;
		unit = other.unit;
	}

}
