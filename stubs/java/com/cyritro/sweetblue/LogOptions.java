/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: whether the library logs. */
package com.cyritro.sweetblue;

public final class LogOptions
{
	public static final LogOptions ON = new LogOptions(true);
	public static final LogOptions OFF = new LogOptions(false);

	private final boolean m_enabled;

	private LogOptions(boolean enabled)
	{
		m_enabled = enabled;
	}

	public boolean enabled()
	{
		return m_enabled;
	}
}
