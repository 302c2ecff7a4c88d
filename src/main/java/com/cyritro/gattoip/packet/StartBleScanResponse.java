/*
 * Reply to a BLE scan start command; all parsing is left to CommandResponse.
 */
package com.cyritro.gattoip.packet;

public class StartBleScanResponse extends CommandResponse
{

	public StartBleScanResponse(byte[] packet)
	{
		super(packet);
	}

}
