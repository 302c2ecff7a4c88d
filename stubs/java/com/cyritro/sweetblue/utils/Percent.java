/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a percentage from 0 to 100. */
package com.cyritro.sweetblue.utils;

public final class Percent
{
	private final double m_value;

	private Percent(double value)
	{
		m_value = value;
	}

	public static Percent fromDouble(double value)
	{
		return new Percent(value);
	}

	public double toDouble()
	{
		return m_value;
	}

	@Override public String toString()
	{
		return m_value + "%";
	}
}
