/*
 * Command request built with sub-code CMD_TYPE_IDENTIFY_PEER (27) and tagged
 * RequestType.CMD_IDENTIFY_PEER. Its payload is the peer pairing id's bytes in the platform
 * default charset.
 */
package com.cyritro.gattoip.packet;

public class IdentifyPeerRequest extends CommandRequest
{
	private final String mPeerPairingId;
	
	public IdentifyPeerRequest(String pairingId)
	{
		super(CMD_TYPE_IDENTIFY_PEER);
		mPeerPairingId = pairingId;
	}

	@Override
	void addDataToPacket(P_RequestPacker packer)
	{
		packer.write(mPeerPairingId.getBytes());
	}

	@Override
	public RequestType getType()
	{
		return RequestType.CMD_IDENTIFY_PEER;
	}

	
}
