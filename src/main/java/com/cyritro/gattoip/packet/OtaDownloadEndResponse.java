package com.cyritro.gattoip.packet;

/**
 * Response to an OTA download end; it adds nothing beyond CommandResponse.
 */
public final class OtaDownloadEndResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ OtaDownloadEndResponse(byte[] rawData)
	{
		super(rawData);
	}
}
