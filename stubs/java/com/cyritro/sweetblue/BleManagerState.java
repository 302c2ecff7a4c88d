/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: the states of the BleManager, one bit each. */
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.State;

public enum BleManagerState implements State
{
	OFF,
	TURNING_ON,
	ON,
	TURNING_OFF,
	SCANNING;

	@Override public int bit()
	{
		return 1 << ordinal();
	}

	@Override public boolean overlaps(int mask)
	{
		return (bit() & mask) != 0;
	}

	@Override public boolean isNull()
	{
		return false;
	}
}
