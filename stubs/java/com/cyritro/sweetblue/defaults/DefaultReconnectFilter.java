/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: the manager-wide reconnect timing: how long and how often short- and long-term reconnects go on. */
package com.cyritro.sweetblue.defaults;

import com.cyritro.sweetblue.ReconnectFilter;
import com.cyritro.sweetblue.utils.Interval;

public class DefaultReconnectFilter implements ReconnectFilter
{
	private final Interval m_shortTermDelay;
	private final Interval m_longTermDelay;
	private final Interval m_shortTermTimeout;
	private final Interval m_longTermTimeout;

	public DefaultReconnectFilter(Interval shortTermDelay, Interval longTermDelay, Interval shortTermTimeout, Interval longTermTimeout)
	{
		m_shortTermDelay = shortTermDelay;
		m_longTermDelay = longTermDelay;
		m_shortTermTimeout = shortTermTimeout;
		m_longTermTimeout = longTermTimeout;
	}

	/**
	 * Another short-term reconnect, after the short-term delay, while the time spent reconnecting
	 * is below the short-term timeout.
	 */
	public ConnectFailPlease onReconnect(long millisSpentReconnecting)
	{
		if (Interval.isEnabled(m_shortTermTimeout) && millisSpentReconnecting < m_shortTermTimeout.millis())
			return ConnectFailPlease.retryIn(m_shortTermDelay);
		if (Interval.isEnabled(m_longTermTimeout) && millisSpentReconnecting < m_longTermTimeout.millis())
			return ConnectFailPlease.retryIn(m_longTermDelay);
		return ConnectFailPlease.doNotRetry();
	}
}
