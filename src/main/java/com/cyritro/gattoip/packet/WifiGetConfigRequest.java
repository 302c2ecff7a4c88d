/*
 * Command that asks the device for its Wi-Fi configuration; it adds no data of its own to the
 * packet.
 */
package com.cyritro.gattoip.packet;

public final class WifiGetConfigRequest extends CommandRequest
{
	public WifiGetConfigRequest()
	{
		super(CMD_TYPE_WIFI_GET_CONFIGURATION);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.CMD_WIFI_GET_CONFIG;
	}
}
