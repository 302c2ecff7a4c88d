package com.cyritro.gattoip.packet;

public final class NetGetConfigRequest extends CommandRequest
{
	public NetGetConfigRequest()
	{
		// Command code 19, with no payload fields added here.
		super(19L);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.NET_GET_CONFIG;
	}
}
