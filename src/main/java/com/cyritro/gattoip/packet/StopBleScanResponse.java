/*
 * Reply to a BLE scan stop command; all parsing is left to CommandResponse.
 */
package com.cyritro.gattoip.packet;

public class StopBleScanResponse extends CommandResponse
{

	public StopBleScanResponse(byte[] packet)
	{
		super(packet);
	}

}
