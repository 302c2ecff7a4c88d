package com.cyritro.gattoip.packet;

/**
 * Response to an OTA data chunk; it adds nothing beyond CommandResponse.
 */
public final class OtaDownloadDataResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ OtaDownloadDataResponse(byte[] rawData)
	{
		super(rawData);
	}
}
