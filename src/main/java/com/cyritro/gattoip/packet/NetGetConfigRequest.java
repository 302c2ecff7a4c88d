/*
 * Network configuration query command; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class NetGetConfigRequest extends CommandRequest
{
	public NetGetConfigRequest()
	{
		super(CMD_TYPE_NET_GET_CONFIGURATION);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.NET_GET_CONFIG;
	}
}
