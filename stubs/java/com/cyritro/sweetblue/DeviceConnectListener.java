/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: the outcome of one connect call. */
package com.cyritro.sweetblue;

public interface DeviceConnectListener
{
	final class ConnectEvent
	{
		private final BleDevice m_device;
		private final DeviceReconnectFilter.ConnectFailEvent m_failEvent;
		private final boolean m_retrying;

		ConnectEvent(BleDevice device, DeviceReconnectFilter.ConnectFailEvent failEvent, boolean retrying)
		{
			m_device = device;
			m_failEvent = failEvent;
			m_retrying = retrying;
		}

		public BleDevice device()								{ return m_device; }
		public DeviceReconnectFilter.ConnectFailEvent failEvent()	{ return m_failEvent; }
		public boolean isRetrying()								{ return m_retrying; }

		public boolean wasSuccess()
		{
			return m_failEvent == null;
		}
	}

	void onEvent(ConnectEvent e);
}
