package com.cyritro.gattoip.packet;

/**
 * Response to a log set command; it adds nothing beyond CommandResponse.
 */
public final class LogSetConfigurationResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ LogSetConfigurationResponse(byte[] rawData)
	{
		super(rawData);
	}
}
