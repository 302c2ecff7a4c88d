/*
 * Command that starts a BLE scan, with the bytes of the pairing id appended after the command
 * header.
 */
package com.cyritro.gattoip.packet;

public class StartBleScanRequest extends CommandRequest
{
	private final String mPairingId;
	
	public StartBleScanRequest(String pairingId)
	{
		super(CMD_TYPE_BLE_START_SCAN);
		mPairingId = pairingId;
	}

	@Override
	void addDataToPacket(P_RequestPacker packer)
	{
		// Uses the platform default charset; a null id throws here.
		packer.write(mPairingId.getBytes());
	}

	@Override
	public RequestType getType()
	{
		return RequestType.CMD_START_BLE_SCAN;
	}

}
