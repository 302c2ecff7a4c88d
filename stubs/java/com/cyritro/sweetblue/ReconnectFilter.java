/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: decides whether a failed connection is tried again. */
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.Interval;

public interface ReconnectFilter
{
	final class ConnectFailPlease
	{
		private final boolean m_retry;
		private final Interval m_delay;

		private ConnectFailPlease(boolean retry, Interval delay)
		{
			m_retry = retry;
			m_delay = delay;
		}

		public static ConnectFailPlease retry()
		{
			return new ConnectFailPlease(true, Interval.DISABLED);
		}

		public static ConnectFailPlease retryIn(Interval delay)
		{
			return new ConnectFailPlease(true, delay);
		}

		public static ConnectFailPlease doNotRetry()
		{
			return new ConnectFailPlease(false, Interval.DISABLED);
		}

		public boolean isRetry()
		{
			return m_retry;
		}

		public Interval delay()
		{
			return m_delay;
		}
	}
}
