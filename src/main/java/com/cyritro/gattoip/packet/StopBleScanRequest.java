/*
 * Command that stops a BLE scan; it adds no data of its own beyond what CommandRequest writes.
 */
package com.cyritro.gattoip.packet;

public class StopBleScanRequest extends CommandRequest
{
	public StopBleScanRequest()
	{
		super(CMD_TYPE_BLE_STOP_SCAN);
	}

	@Override
	public RequestType getType()
	{
		return RequestType.CMD_STOP_BLE_SCAN;
	}
}
