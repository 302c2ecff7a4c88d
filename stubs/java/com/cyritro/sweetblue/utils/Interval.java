/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a span of time in milliseconds; zero or less, or null, is disabled. */
package com.cyritro.sweetblue.utils;

public final class Interval
{
	public static final Interval DISABLED = new Interval(-1);
	public static final Interval INFINITE = new Interval(Long.MAX_VALUE);

	private final long m_millis;

	private Interval(long millis)
	{
		m_millis = millis;
	}

	public static Interval millis(long millis)
	{
		return new Interval(millis);
	}

	public static Interval secs(double secs)
	{
		return new Interval((long) (secs * 1000));
	}

	public static boolean isEnabled(Interval interval)
	{
		return interval != null && interval.m_millis > 0;
	}

	public long millis()
	{
		return m_millis;
	}

	public double secs()
	{
		return m_millis / 1000.0;
	}

	@Override public String toString()
	{
		return m_millis + "ms";
	}
}
