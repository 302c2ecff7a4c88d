/*
 * Builds the packet that asks the device to remove a slave pairing; its layout matches the
 * remove-pairing request except for the subtype.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public class RemoveSlavePairingRequest extends GoIPRequest
{
	private final String mPairingId;
	
	public RemoveSlavePairingRequest(String value)
	{
		mPairingId = value;
	}

	@Override
	public byte[] buildPacket(GoIPDevice device)
	{
		P_RequestPacker packer = new P_RequestPacker();
		packer.write(TYPE_PAIRING_REQUEST);										//	write command packet header
		packer.write(getSequence());
		packer.write(multiPart);
		
		packer.write(PAIRING_TYPE_REMOVE_SLAVE_REQUEST);
		// The id is sent as raw bytes in the platform default charset.
		packer.write(mPairingId.getBytes());
		return packer.toByteArray();
	}

	@Override
	public RequestType getType()
	{
		return RequestType.REMOVE_SLAVE_PAIRING;
	}

}
