/*
 * Reply to a Wi-Fi set-config command; parsing is left to CommandResponse.
 */
package com.cyritro.gattoip.packet;

public final class WifiSetConfigResponse extends CommandResponse
{
	WifiSetConfigResponse(byte[] packet)
	{
		super(packet);
	}
}
