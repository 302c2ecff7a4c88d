package com.cyritro.gattoip.packet;

/**
 * Response to a notification toggle; it adds nothing beyond CommandResponse.
 */
public class NotificationToggleResponse extends CommandResponse
{
	/**
	 * Constructs an instance using the given byte array data received from the Gateway.
	 */
	/* package */ NotificationToggleResponse(byte[] rawData)
	{
		super(rawData);
	}
}
