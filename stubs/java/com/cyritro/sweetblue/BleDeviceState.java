/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: the states of a BleDevice, one bit each (1 << ordinal). */
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.State;

public enum BleDeviceState implements State
{
	NULL,
	UNDISCOVERED,
	DISCOVERED,
	DISCONNECTED,
	CONNECTING_OVERALL,
	CONNECTING,
	BLE_CONNECTED,
	DISCOVERING_SERVICES,
	SERVICES_DISCOVERED,
	INITIALIZING,
	INITIALIZED,
	CONNECTED,
	RECONNECTING_SHORT_TERM,
	RECONNECTING_LONG_TERM,
	RETRYING_BLE_CONNECTION;

	private static BleDeviceState[] s_values;

	public static BleDeviceState[] VALUES()
	{
		if (s_values == null)
			s_values = values();
		return s_values;
	}

	@Override public int bit()
	{
		return this == NULL ? 0 : 1 << ordinal();
	}

	@Override public boolean overlaps(int mask)
	{
		return (bit() & mask) != 0;
	}

	@Override public boolean isNull()
	{
		return this == NULL;
	}
}
