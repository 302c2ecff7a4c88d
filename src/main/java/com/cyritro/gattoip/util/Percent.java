package com.cyritro.gattoip.util;

/**
 * A percentage from 0 to 100.
 */
public final class Percent
{
	public static final Percent ZERO = new Percent(0.0);
	public static final Percent HUNDRED = new Percent(100.0);

	private final double m_value;

	private Percent(final double value)
	{
		m_value = value;
	}

	public static Percent fromDouble(final double value)
	{
		return new Percent(value);
	}

	public static Percent fromInt(final int value)
	{
		return new Percent(value);
	}

	public double toDouble()
	{
		return m_value;
	}

	public int toInt()
	{
		return (int) Math.round(m_value);
	}

	public Percent clamp()
	{
		return new Percent(Math.max(0.0, Math.min(100.0, m_value)));
	}

	@Override public boolean equals(final Object o)
	{
		return o instanceof Percent && Double.compare(((Percent) o).m_value, m_value) == 0;
	}

	@Override public int hashCode()
	{
		return Double.hashCode(m_value);
	}

	@Override public String toString()
	{
		return m_value + "%";
	}
}
