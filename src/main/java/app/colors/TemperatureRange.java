/*
 * Five range widths, each stored in both Celsius and Fahrenheit, with helpers that return the full
 * or half width, and formatted text, in a chosen unit.
 */
package app.colors;

import app.units.TemperatureUnit;

public enum TemperatureRange
{
	One(1.1f, 2.0f), Two(2.2f, 4.0f), Three(3.4f, 6.0f), Four(4.4f, 8.0f), Five(5.6f, 10.f);
	private final float	celsiusValue;
	private final float	fahrenheitValue;

	private TemperatureRange(float celsiusValue, float fahrenheitValue)
	{
		this.celsiusValue    = celsiusValue;
		this.fahrenheitValue = fahrenheitValue;
	}

	public int getFahrenheitInt()
	{
		return (int) fahrenheitValue;
	}

	public float getHalfRange(TemperatureUnit unit)
	{
		return getValue(unit) / 2;
	}

	public String getHalfRangeText(TemperatureUnit unit)
	{
		// Only the positive half-range text gets an explicit sign prefix here.
		return "˖" + TemperatureUnit.format(null, getHalfRange(unit));
	}

	public float getNegativeHalfRange(TemperatureUnit unit)
	{
		return -getValue(unit) / 2;
	}

	public String getNegativeHalfRangeText(TemperatureUnit unit)
	{
		return TemperatureUnit.format(null, getNegativeHalfRange(unit));
	}

	public float getValue(TemperatureUnit unit)
	{
		if (unit != null)
		{
			switch (unit)
			{
				case Celsius:
					return celsiusValue;
				case Fahrenheit:
					return fahrenheitValue;
			}
		}

		// A null unit, or one with no case, gives 0, so every getter and text method built on
		// getValue then reports zero.
		return 0;
	}

	public String getValueText(TemperatureUnit unit)
	{
		return TemperatureUnit.format(null, getValue(unit));
	}

	/**
	 * Compares against the Celsius widths only and keeps the first range on a tie, because the
	 * test is strict. For 3.0 the differences are 1.9, 0.8, 0.4, 1.4 and 2.6, so Three is
	 * returned.
	 */
	public static TemperatureRange closest(float temp)
	{
		final TemperatureRange values[] = TemperatureRange.values();
		TemperatureRange best = null;
		float diff = 0.0f;
		
		for (TemperatureRange range : values)
		{
			float newDiff = Math.abs(temp - range.celsiusValue);
			if (best == null || newDiff < diff)
			{
				
				best = range;
				diff = newDiff;
			}
		}

		return best;
	}
}
