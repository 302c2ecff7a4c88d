/*
 * Parses the OTA status reply into a signature string, a numeric and an enum state, the image
 * type, size, offset and version, a completion flag, an external version, a step and a percentage.
 * An optional result, source and operation may follow. Fields are read in fixed order, and the
 * last three are read only while data remains, so shorter replies leave them at 0 or null. A
 * failure stops parsing and leaves the remaining fields at their defaults.
 */
package com.cyritro.gattoip.packet;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.util.OtaOperation;
import com.cyritro.gattoip.util.OtaSource;
import com.cyritro.sweetblue.utils.Utils_String;

import org.msgpack.core.MessageUnpacker;

public final class OtaGetStatusResponse extends CommandResponse
{
	private String mOtaSignature;
	private GoIPPacket.OtaState mEnumState;
	private long mOtaState;
	private long mOtaImageType;
	private long mOtaImageSize;
	private long mOtaImageOffset;
	private long mOtaImageVersion;
	private boolean mOtaImageComplete;
	private long mOtaExternalVersion;
	private long mOtaStep;
	private long mOtaPercentage;
	private int mOtaResult;
	private OtaSource mOtaSource;
	private OtaOperation mOtaOperation;

	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ OtaGetStatusResponse(byte[] rawData)
	{
		super(rawData);
	}

	public final long getOtaExternalVersion()
	{
		return this.mOtaExternalVersion;
	}

	public final String getOtaExternalVersion_string()
	{
		// version is packed as x * 65536 + y * 256 + z, shown as <x>.<y>.<z>
		int x = (int) mOtaExternalVersion / 65536;
		// Example: 66051 gives x = 1, then (66051 - 65536) / 256 = 2, then 515 - 512 = 3, so the
		// string is "1.2.3".
		int y = (int) (mOtaExternalVersion - (x * 65536)) / 256;
		int z = (int) (mOtaExternalVersion - (x * 65536) - (y * 256));

		String result = Utils_String.makeString(x, ".", y, ".", z);
		return result;
	}

	public final long getOtaImageOffset()
	{
		return mOtaImageOffset;
	}

	public final long getOtaImageSize()
	{
		return mOtaImageSize;
	}

	public final long getOtaImageType()
	{
		return mOtaImageType;
	}

	public final long getOtaImageVersion()
	{
		return mOtaImageVersion;
	}

	public OtaOperation getOtaOperation()
	{
		return mOtaOperation;
	}

	public final long getOtaPercentage()
	{
		return mOtaPercentage;
	}

	public int getOtaResult()
	{
		return mOtaResult;
	}

	public final String getOtaSignature()
	{
		return mOtaSignature;
	}

	public OtaSource getOtaSource()
	{
		return mOtaSource;
	}

	public final long getOtaState()
	{
		return mOtaState;
	}

	public final GoIPPacket.OtaState getOtaStateEnum()
	{
		return mEnumState;
	}

	public final long getOtaStep()
	{
		return mOtaStep;
	}

	public final boolean isOtaImageComplete()
	{
		return mOtaImageComplete;
	}

	@Override
	protected final void parseResponse(final MessageUnpacker unpacker)
	{
		try
		{
			// The signature arrives as an int, and its bytes pass through MathUtils.unscramble
			// before they become a string.
			final int intValue = unpacker.unpackInt();
			final byte[] bytes = MathUtils.intToBytes(intValue);
			MathUtils.unscramble(bytes);
			mOtaSignature = new String(bytes);

			mOtaState = unpacker.unpackLong();
			mEnumState = GoIPPacket.OtaState.fromCode((int) mOtaState);

			mOtaImageType = unpacker.unpackLong();
			mOtaImageSize = unpacker.unpackLong();
			mOtaImageOffset = unpacker.unpackLong();
			mOtaImageVersion = unpacker.unpackLong();
			mOtaImageComplete = unpacker.unpackBoolean();
			mOtaExternalVersion = unpacker.unpackLong();
			mOtaStep = unpacker.unpackLong();
			mOtaPercentage = unpacker.unpackLong();

			// Each trailing value is optional; hasNext lets replies that end early still parse.
			if (unpacker.hasNext())
			{
				mOtaResult = unpacker.unpackInt();
			}

			if (unpacker.hasNext())
			{
				// The integer is used as an ordinal index; a value outside the enum range throws
				// and is caught below.
				mOtaSource = OtaSource.values()[unpacker.unpackInt()];
			}

			if (unpacker.hasNext())
			{
				mOtaOperation = OtaOperation.values()[unpacker.unpackInt()];
			}
		}
		catch (final Exception e)
		{
			this.parseException();
			e.printStackTrace();
		}
	}

}
