/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: retries a failed connection a fixed number of times. */
package com.cyritro.sweetblue.defaults;

import com.cyritro.sweetblue.DeviceReconnectFilter;

public class DefaultDeviceReconnectFilter implements DeviceReconnectFilter
{
	private final int m_maxRetries;
	private final int m_maxRetriesAfterConnected;

	public DefaultDeviceReconnectFilter(int maxRetries, int maxRetriesAfterConnected)
	{
		m_maxRetries = maxRetries;
		m_maxRetriesAfterConnected = maxRetriesAfterConnected;
	}

	/**
	 * A retry while fewer failures than allowed have happened; a deliberate disconnect is never
	 * retried.
	 */
	@Override public ConnectFailPlease onConnectFailed(ConnectFailEvent e)
	{
		if (e.status() == Status.EXPLICIT_DISCONNECT || e.status() == Status.NULL_DEVICE || e.status() == Status.ALREADY_CONNECTING_OR_CONNECTED)
			return ConnectFailPlease.doNotRetry();

		final int max = e.status() == Status.ROGUE_DISCONNECT ? m_maxRetriesAfterConnected : m_maxRetries;

		return e.failureCountSoFar() <= max ? ConnectFailPlease.retry() : ConnectFailPlease.doNotRetry();
	}
}
