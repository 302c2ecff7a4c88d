/*
 * Callback reporting success or error of a switch to Wi-Fi.
 */
package com.cyritro.gattoip;

public interface SwitchToWifiListener
{
	void onConnected();
	void onError();
}
