/*
 * Parses the gateway's pairing list into GoIPPair objects. A leading number is read and dropped,
 * then an array of entries follows. Each entry is a binary firmware name, a binary MAC address and
 * a numeric pairing ID.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPPair;

import com.cyritro.gattoip.util.Utils_String;

import java.util.ArrayList;

import org.msgpack.core.MessageUnpacker;

public final class ListPairingsResponse extends GoIPResponse
{
	private ArrayList<GoIPPair> mPairings;

	public ListPairingsResponse(final byte[] rawData)
	{
		super(rawData, true);
	}

	public final ArrayList<GoIPPair> getPairings()
	{
		return this.mPairings;
	}

	@Override
	protected final void parseResponse(final MessageUnpacker unpacker)
	{
		try
		{
			byte[] tmpBuffer;

			// Read only to advance the unpacker; its value is not kept.
			unpacker.unpackLong();

			final int mapSize = unpacker.unpackArrayHeader();

			this.mPairings = new ArrayList<GoIPPair>(mapSize);

			for (int i = 0; i < mapSize; i++)
			{
				final int nameLength = unpacker.unpackBinaryHeader();
				tmpBuffer = new byte[nameLength];
				unpacker.readPayload(tmpBuffer);
				final String firmwareName = new String(tmpBuffer);

				final int macLength = unpacker.unpackBinaryHeader();
				final byte[] macData = new byte[macLength];
				unpacker.readPayload(macData);

				final int pairingId = (int) unpacker.unpackLong();

				this.mPairings.add(new GoIPPair(firmwareName, Utils_String.bytesToMacAddress(macData), pairingId));
			}

		}
		catch (final Exception e)
		{
			// On any failure the list keeps the entries parsed so far, or stays null if the array
			// header was never reached.
			this.parseException();

			e.printStackTrace();
		}
	}
}
