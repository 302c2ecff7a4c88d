/*
 * Identify command request with sub-code CMD_TYPE_IDENTIFY (2), tagged RequestType.IDENTIFY, with
 * no payload override.
 */
package com.cyritro.gattoip.packet;

public final class IdentifyRequest extends CommandRequest
{
	

	
	public IdentifyRequest()
	{
		super(CMD_TYPE_IDENTIFY);
	}
	
	@Override
	public RequestType getType()
	{
		return RequestType.IDENTIFY;
	}
	
}
