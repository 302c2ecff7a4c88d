/*
 * Parses the device's per-write results and then completes the pending value on each
 * characteristic whose write succeeded. Each result pairs an aid and an iid with a status, and
 * status 0 counts as success. Callers can check one write by iid, or by UUIDs resolved through the
 * device, or check all writes together.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPUtils;

import java.util.UUID;

import org.msgpack.core.MessageUnpacker;

public final class WriteResponse extends GoIPResponse
{
	private final GoIPDevice mDevice;
	private Write[] writeResponses;
	
	
	/**
	 * updateCharacteristics reads writeResponses, so it depends on parseResponse having filled it
	 * during super. The field has no initializer, which lets a value set there survive after super
	 * returns.
	 */
	WriteResponse(GoIPDevice device, byte[] packet)
	{
		super(packet, true);
		mDevice = device;
		updateCharacteristics();
	}
	
	
	public GoIPDevice device()
	{
		return mDevice;
	}
	
	public final Write[] getWriteResponses()
	{
		return writeResponses;
	}
	
	@Override
	protected final void parseResponse(MessageUnpacker unpacker)
	{
		try
		{
			// Each entry is an inner array of aid, iid and status; the inner header's length is
			// read and ignored.
			int arrayLen = unpacker.unpackArrayHeader();
			writeResponses = new Write[arrayLen];
			for (int i = 0; i < arrayLen; i++)
			{
				unpacker.unpackArrayHeader();
				long aid = unpacker.unpackLong();
				long iid = unpacker.unpackLong();
				long status = unpacker.unpackLong();
				writeResponses[i] = new Write(aid, iid, status);
			}
		}
		catch(Exception e)
		{
			// After a failure the later slots stay null, which is why the checks below skip null
			// entries.
			parseException();
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the first result with this iid; no match, or no results at all, gives false.
	 */
	public final boolean wasSuccess(long iid)
	{
		boolean retVal = false;
		
		if (writeResponses != null && writeResponses.length > 0)
		{
			for (Write w : writeResponses)
			{
				if (w != null && w.iid == iid)
				{
					retVal = w.wasSuccess();
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Needs the base response to have succeeded and at least one result, with every result at
	 * status 0.
	 */
	public final boolean wereAllSuccessful()
	{
		boolean retVal = false;
		
		if (wasSuccess())
		{
			if (writeResponses != null && writeResponses.length > 0)
			{
				retVal = true;
				for (Write w : writeResponses)
				{
					if (w == null || !w.wasSuccess())
					{
						retVal = false;
						break;
					}
				}
			}
		}
		return retVal;
	}
	
	public final boolean wasSuccess(UUID chara)
	{
		return wasSuccess(mDevice.getCharIid(chara));
	}
	
	public final boolean wasSuccess(UUID service, UUID chara)
	{
		return wasSuccess(mDevice.getCharIid(service, chara));
	}
	
	private void updateCharacteristics()
	{
		if (writeResponses != null)
		{
			for (Write w : writeResponses)
			{
				if (w != null && w.wasSuccess())
				{
					P_GoIPUtils.completePendingWrite(mDevice.getCharacteristic(w.aid, w.iid));
				}
			}
		}
	}
	
	
	//		_ Inner Classes		:
	public static final class Write
	{
		public final long aid;
		public final long iid;
		public final long status;
		
		Write(long a_id, long i_id, long stats)
		{
			aid		= a_id;
			iid		= i_id;
			status	= stats;
		}
		
		public final boolean wasSuccess()
		{
			return status == 0;
		}
	}
}
