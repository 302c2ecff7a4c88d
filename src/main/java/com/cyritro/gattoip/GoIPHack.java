package com.cyritro.gattoip;

public class GoIPHack
{
	/**
	 * Gets the ip address of a WiFi device, if it is connected. Returns null if it's not connected over WiFi or if the device has not been
	 * identified yet.
	 */
	public static String getIpAddress(GoIPDevice device)
	{
		// Any failure, such as a missing or non-WiFi transport, yields null.
		try
		{
			return ((P_GoIPWifiTransport) device.getTransport(GoIPTransportType.WIFI)).getIpAddress().toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
