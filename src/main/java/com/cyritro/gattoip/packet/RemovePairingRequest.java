/*
 * Builds the packet that asks the device to remove a pairing: a pairing-request header, then the
 * remove-pairing subtype, then the bytes of the pairing id.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public final class RemovePairingRequest extends GoIPRequest
{
	private final String mPairingId;
	
	public RemovePairingRequest(String value)
	{
		mPairingId = value;
	}

	@Override
	public final byte[] buildPacket(GoIPDevice device)
	{
		P_RequestPacker packer = new P_RequestPacker();
		packer.write(TYPE_PAIRING_REQUEST);										//	write command packet header
		packer.write(getSequence());
		packer.write(multiPart);
		
		packer.write(PAIRING_TYPE_REMOVE_PAIRING_REQUEST);
		// The bytes use the platform default charset, and a null id throws NullPointerException
		// here.
		packer.write(mPairingId.getBytes());
		return packer.toByteArray();
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.REMOVE_PAIRING;
	}

}
