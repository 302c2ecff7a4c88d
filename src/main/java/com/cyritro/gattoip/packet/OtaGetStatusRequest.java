/*
 * OTA status query command; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class OtaGetStatusRequest extends CommandRequest
{
	public OtaGetStatusRequest()
	{
		super(CMD_TYPE_OTA_GET_STATUS);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.OTA_GET_STATUS;
	}
}
