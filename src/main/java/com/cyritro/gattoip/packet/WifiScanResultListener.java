/*
 * Callback for Wi-Fi scans: onNetworkFound receives one network per call, and onError receives a
 * packet error.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.config.WifiNetworkInfo;

public interface WifiScanResultListener
{
	public void onError(GoIPPacket.Error e);
	public void onNetworkFound(WifiNetworkInfo network);
}
