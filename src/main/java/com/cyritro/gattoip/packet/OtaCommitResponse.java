package com.cyritro.gattoip.packet;

/**
 * Response to an OTA commit; it adds nothing beyond CommandResponse.
 */
public final class OtaCommitResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ OtaCommitResponse(byte[] rawData)
	{
		super(rawData);
	}
}
