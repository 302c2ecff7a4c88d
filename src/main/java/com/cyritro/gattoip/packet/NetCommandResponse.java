package com.cyritro.gattoip.packet;

/**
 * Response to a net command; it adds nothing beyond CommandResponse.
 */
public final class NetCommandResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ NetCommandResponse(byte[] rawData)
	{
		super(rawData);
	}
}
