package com.cyritro.gattoip.packet;

/**
 * Response to a log monitor stop; it adds nothing beyond CommandResponse.
 */
public final class LogStopMonitorResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ LogStopMonitorResponse(byte[] rawData)
	{
		super(rawData);
	}
}
