/*
 * Holds the Wi-Fi configuration reported by the device, which parseResponse reads in a fixed
 * order, and tests the status bit field against GoIPWifiStatus flags. toString lists the flags
 * whose bits are set, using isAny.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.GoIPWifiStatus;

import org.msgpack.core.MessageUnpacker;

public final class WifiGetConfigResponse extends CommandResponse
{
	WifiGetConfigResponse(byte[] packet)
	{
		super(packet);
	}

	//		_ Variables	:
	private long				mWifiStatus; // Wifi status.  ('GoIP_WiFiStatus')
	private String				mSsid;
	private GoIPWifiSecurity	mSecurity; // ('GoIP_WiFiSecurity')
	private long				mChannel;
	private long				mRate;
	private long				mTxPower;
	private long				mRssi;
	
	//		_ Getters/Setters	:
	public final long getChannel()	{return mChannel;}
	public final long getRate()		{return mRate;}
	public final long getRssi()		{return mRssi;}
	public final GoIPWifiSecurity getSecurity()	{return mSecurity;}
	public final String getSsid()				{return mSsid;}
	public final long getTxPower()	{return mTxPower;}
	public final long getWifiStatus()	{return mWifiStatus;}
	
	/**
	 * Exact match: true only when the status equals this one flag's bit, so a status with any
	 * other bit also set gives false.
	 */
	public final boolean is(GoIPWifiStatus flag)
	{
		return flag != null && mWifiStatus == flag.bit();
	}
	
	/**
	 * Adds the flags' bits into one mask and checks that every one of them is set. Bits 1 and 4
	 * give mask 5, so status 7 passes and status 3 fails. An empty argument list gives true and a
	 * null array gives false.
	 */
	public final boolean isAll(GoIPWifiStatus... flags)
	{
		boolean retVal = false;
		
		if (flags != null)
		{
			int val = 0;
			for (GoIPWifiStatus f : flags)
			{
				val += f.bit();
			}
			retVal = (mWifiStatus & val) == val;
		}
		return retVal;
	}
	
	/**
	 * True as soon as any flag's bit overlaps the status; no flags or a null array gives false.
	 */
	public final boolean isAny(GoIPWifiStatus... flags)
	{
		boolean retVal = false;
		
		if (flags != null)
		{
			for (GoIPWifiStatus f : flags)
			{
				if (((f.bit() & mWifiStatus)) != 0)
				{
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}
	
	@Override
	public final String toString()
	{
		return getString();
	}
	
	@Override
	protected final void parseResponse(MessageUnpacker unpacker)
	{
		try
		{
			// Fields are read in wire order; if a read fails, the fields already read keep their
			// values and the rest stay at their defaults.
			mWifiStatus = unpacker.unpackLong();
			mSsid = unpacker.unpackString();
			mSecurity = GoIPWifiSecurity.fromCode((int)unpacker.unpackLong());
			mChannel = unpacker.unpackLong();
			mRate = unpacker.unpackLong();
			mTxPower = unpacker.unpackLong();
			mRssi = unpacker.unpackLong();
		}
		catch(Exception e)
		{
			parseException();
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces a bracketed, comma-separated list of the matching flag names in declaration order,
	 * or "[]" when none match.
	 */
	private String getString()
	{
		boolean first = true;
		GoIPWifiStatus[] vals = GoIPWifiStatus.values();
		StringBuilder b = new StringBuilder();
		b.append("[");
		
		for (int i = 0; i < vals.length; i++)
		{
			if (isAny(vals[i]))
			{
				if (!first)
				{
					b.append(", ");
				}
				else
				{
					first = false;
				}
				b.append(vals[i]);
			}
		}
		b.append("]");
		return b.toString();
	}
}
