package com.cyritro.gattoip.util;

/**
 * A span of time, kept in milliseconds. A span of zero or less, or null, counts as disabled.
 */
public final class Interval
{
	public static final Interval DISABLED = new Interval(-1);
	public static final Interval ONE_SEC = new Interval(1000);
	public static final Interval FIVE_SECS = new Interval(5000);

	private final long m_millis;

	private Interval(final long millis)
	{
		m_millis = millis;
	}

	public static Interval millis(final long millis)
	{
		return new Interval(millis);
	}

	public static Interval secs(final double secs)
	{
		return new Interval((long) (secs * 1000));
	}

	public static Interval mins(final int mins)
	{
		return new Interval(mins * 60L * 1000L);
	}

	public static boolean isEnabled(final Interval interval)
	{
		return interval != null && interval.m_millis > 0;
	}

	public static boolean isDisabled(final Interval interval)
	{
		return !isEnabled(interval);
	}

	public long millis()
	{
		return m_millis;
	}

	public double secs()
	{
		return m_millis / 1000.0;
	}

	/**
	 * The same span as the BLE library's interval.
	 */
	public com.cyritro.sweetblue.utils.Interval toSb()
	{
		return isEnabled(this) ? com.cyritro.sweetblue.utils.Interval.millis(m_millis) : com.cyritro.sweetblue.utils.Interval.DISABLED;
	}

	@Override public boolean equals(final Object o)
	{
		return o instanceof Interval && ((Interval) o).m_millis == m_millis;
	}

	@Override public int hashCode()
	{
		return Long.hashCode(m_millis);
	}

	@Override public String toString()
	{
		return m_millis + "ms";
	}
}
