/*
 * Manager states as bit flags, so a set of states fits in one int: bit() is 1 shifted by the
 * ordinal, and the other methods test or combine such masks.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.util.BitWiseEnum;
import com.cyritro.gattoip.util.State;

/**
 * Enum containing the different states that can be returned from the GoIP Manager Listener
 */
public enum GoIPManagerState implements State
{
	SCANNING_BLE,
	SCANNING_WIFI,
	BLE_READY,
	WIFI_READY,
	IOT_READY,
	IOT_NOT_AVAILABLE,
	
	
	NULL;
	
	private static GoIPManagerState[] VALUES;
	
	/**
	 * Caches values() on the first call and returns that same array afterwards, so callers must
	 * not modify it.
	 */
	public static GoIPManagerState[] VALUES()
	{
		if (VALUES == null)
		{
			VALUES = values();
		}
		return VALUES;
	}
	
	@Override public int bit()
	{
		// For example BLE_READY has ordinal 2, so its bit is 4; NULL, ordinal 6, is 64.
		return 1 << ordinal();
	}
	
	@Override public boolean didEnter(int oldStates, int newStates)
	{
		// True only when the bit is clear in the old mask and set in the new one; didExit is the
		// reverse.
		return !overlaps(oldStates) && overlaps(newStates);
	}
	
	@Override public boolean didExit(int oldStates, int newStates)
	{
		return overlaps(oldStates) && !overlaps(newStates);
	}
	
	@Override public boolean isNull()
	{
		return this == NULL;
	}
	
	@Override public int or(BitWiseEnum other)
	{
		return bit() | other.bit();
	}
	
	@Override public boolean overlaps(int states)
	{
		return (states & bit()) != 0x0;
	}
	
	@Override public int or(int state)
	{
		return state | bit();
	}
	
	GoIPManagerState[] opposingStates()
	{
		// IOT_READY and IOT_NOT_AVAILABLE each return the other; every other state returns an
		// empty array.
		switch (this)
		{
			case IOT_READY:
			{
				return new GoIPManagerState[] { IOT_NOT_AVAILABLE };
			}
			case IOT_NOT_AVAILABLE:
			{
				return new GoIPManagerState[] { IOT_READY };
			}
			default:
			{
				return new GoIPManagerState[] {};
			}
		}
		
	}
}
