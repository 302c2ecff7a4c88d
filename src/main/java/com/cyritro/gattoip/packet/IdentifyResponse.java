/*
 * Identify result type; both constructors, with no arguments or with raw bytes, delegate to
 * CommandResponse.
 */
package com.cyritro.gattoip.packet;

public final class IdentifyResponse extends CommandResponse
{

	IdentifyResponse()
	{
		super();
	}
	IdentifyResponse(byte[] data)
	{
		super(data);
	}

}
