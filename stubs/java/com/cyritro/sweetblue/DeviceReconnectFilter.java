/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: reconnect filter of one device, asked on every failed connection. */
package com.cyritro.sweetblue;

public interface DeviceReconnectFilter extends ReconnectFilter
{
	enum Status
	{
		NULL,
		NULL_DEVICE,
		ALREADY_CONNECTING_OR_CONNECTED,
		NATIVE_CONNECTION_FAILED,
		DISCOVERING_SERVICES_FAILED,
		AUTHENTICATION_FAILED,
		INITIALIZATION_FAILED,
		ROGUE_DISCONNECT,
		EXPLICIT_DISCONNECT,
		BLE_TURNING_OFF
	}

	final class ConnectFailEvent
	{
		private final BleDevice m_device;
		private final Status m_status;
		private final int m_failureCountSoFar;

		ConnectFailEvent(BleDevice device, Status status, int failureCountSoFar)
		{
			m_device = device;
			m_status = status;
			m_failureCountSoFar = failureCountSoFar;
		}

		public BleDevice device()		{ return m_device; }
		public Status status()			{ return m_status; }
		public int failureCountSoFar()	{ return m_failureCountSoFar; }

		@Override public String toString()
		{
			return "ConnectFailEvent{" + m_status + ", failures=" + m_failureCountSoFar + "}";
		}
	}

	ConnectFailPlease onConnectFailed(ConnectFailEvent e);
}
