package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPPairing;
import com.cyritro.gattoip.P_GoIPUtils;

import java.util.ArrayList;

import org.msgpack.core.MessageUnpacker;

/**
 * Represents the response of {@link QueryPairingsRequest}, or in simpler terms, the response for querying a device for what pairings exist
 */
public final class QueryPairingsResponse extends GoIPResponse
{
	private ArrayList<GoIPPairing> mPairings;
	

	QueryPairingsResponse(byte[] data)
	{
		super(data, true);
	}
	
	/**
	 * Returns the list of {@link GoIPPairing} parsed from the response
	 */
	public ArrayList<GoIPPairing> getPairings()
	{
		return mPairings;
	}

	@Override
	protected void parseResponse(MessageUnpacker unpacker)
	{
		try
		{
			// the leading value is not used
			unpacker.unpackLong();
			
			// There is one map per pairing. A zero count leaves mPairings as an empty list.
			int length = unpacker.unpackArrayHeader();
			
			mPairings = new ArrayList<>(length);
			for (int i = 0; i < length; ++i)
			{
				int pLen = unpacker.unpackMapHeader();
				
				byte[] pairingIdBytes = null;
				String remoteUniqueId = null;
				long peerType = 0;
				int permissions = 0;
				byte[] publicKey = null;
				
				for (int j = 0; j < pLen; ++j)
				{
					// Only keys 2, 3, 5, 6 and 7 are read. A key that appears twice keeps its last
					// value.
					int pItem = unpacker.unpackInt();
					switch (pItem)
					{
						case KEY_IDENTIFIER:
							pairingIdBytes = new byte[unpacker.unpackBinaryHeader()];
							unpacker.readPayload(pairingIdBytes);
							break;
							
						case KEY_PEER_TYPE:
							peerType = unpacker.unpackLong();
							break;
							
						case KEY_PUBLIC_KEY:
							publicKey = new byte[unpacker.unpackBinaryHeader()];
							unpacker.readPayload(publicKey);
							break;
							
						case KEY_PERMISSIONS:
							// permissions is narrowed to int, and peerType is narrowed to its low
							// 8 bits below. For example, a type of 0x1FF reaches GoIPPairing as -1.
							permissions = (int) unpacker.unpackLong();
							break;
							
						case KEY_BD_ADDRESS:
							final int rbLength = unpacker.unpackBinaryHeader();
							final byte[] rBytes = new byte[rbLength];
							unpacker.readPayload(rBytes);
							remoteUniqueId = P_GoIPUtils.bytesToPairingId(rBytes);
							break;

						default:
							unpacker.skipValue();
							break;
					}
				}

				// A map without key 2 leaves pairingIdBytes null, so new String throws and the
				// catch reports a parse failure. A map without key 5 passes a null key to
				// toHexString.
				GoIPPairing pair = new GoIPPairing(new String(pairingIdBytes), P_GoIPUtils.toHexString(publicKey), permissions, (byte) peerType, remoteUniqueId);
				mPairings.add(pair);
			}

		}
		catch (Exception ex)
		{
			// mPairings keeps the pairings parsed before the failure. It stays null if the failure
			// came before the array header.
			parseException();
			ex.printStackTrace();
		}
	}
}
