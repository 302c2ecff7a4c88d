package com.cyritro.gattoip.packet;

/**
 * Response to an OTA download start; it adds nothing beyond CommandResponse.
 */
public final class OtaDownloadStartResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ OtaDownloadStartResponse(byte[] rawData)
	{
		super(rawData);
	}
}
