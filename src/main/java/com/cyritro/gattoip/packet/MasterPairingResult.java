/*
 * Immutable pair of a MAC address and a numeric result, constructed only inside this package and
 * passed to MasterPairingResultListener.
 */
package com.cyritro.gattoip.packet;

public final class MasterPairingResult
{
	private final long mResultValue;
	private final String mMacAddress;

	MasterPairingResult(final String macAddress, final long resultValue)
	{
		mMacAddress = macAddress;
		mResultValue = resultValue;
	}

	public final long getResult()
	{
		return mResultValue;
	}

	public final String macAddress()
	{
		return mMacAddress;
	}
}
