package com.cyritro.gattoip.packet;

/**
 * Response to a log monitor start; it adds nothing beyond CommandResponse.
 */
public final class LogStartMonitorResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ LogStartMonitorResponse(byte[] rawData)
	{
		super(rawData);
	}

}
