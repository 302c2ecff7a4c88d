/*
 * Builds the command that starts a master pairing. The pairing ID, an optional service IID and a
 * lowest RSSI threshold are stored at construction. They are then written as a keyed map into the
 * packet body.
 */
package com.cyritro.gattoip.packet;

public class InitiateMasterPairingRequest extends CommandRequest
{
	public static final int KEY_IDENTIFIER = 2;
	public static final int KEY_ID = 1;
	public static final int KEY_RSSI = 8;

	/**
	 * Used when no threshold is passed, through the two shorter constructors.
	 */
	public static final byte DEFAULT_LOWEST_RSSI_VALUE = -127;

	private final String mPairingId;
	private final Long mServiceIid;
	private final byte mLowestRssi;

	public InitiateMasterPairingRequest(String pairingId)
	{
		this(pairingId, null);
	}

	public InitiateMasterPairingRequest(String pairingId, Long serviceIid)
	{
		this(pairingId, DEFAULT_LOWEST_RSSI_VALUE, serviceIid);
	}

	public InitiateMasterPairingRequest(String pairingId, byte lowestRssi, Long serviceIid)
	{
		super(CMD_TYPE_PAIRING_INITIATE_MASTER);

		mPairingId = pairingId;
		mServiceIid = serviceIid;
		mLowestRssi = lowestRssi;
	}

	@Override
	/* package */ void addDataToPacket(P_RequestPacker packer)
	{
		// The header count must equal the key/value pairs written below: 3 when a service IID is
		// given, 2 otherwise.
		int mapSize = mServiceIid != null ? 3 : 2;
		packer.writeMapHeader(mapSize);

		// Uses the platform default charset, and a null pairing ID throws here.
		byte[] identifier = mPairingId.getBytes();

		packer.write(KEY_IDENTIFIER);
		packer.write(identifier);

		if (mServiceIid != null)
		{
			packer.write(KEY_ID);
			packer.write(mServiceIid);
		}

		packer.write(KEY_RSSI);
		packer.write(mLowestRssi);
	}

	@Override
	public RequestType getType()
	{
		return RequestType.CMD_INITIATE_MASTER_PAIRING;
	}
}
