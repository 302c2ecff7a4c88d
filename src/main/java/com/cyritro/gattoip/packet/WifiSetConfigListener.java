/*
 * Callback type for responses to Wi-Fi set-config requests.
 */
package com.cyritro.gattoip.packet;

public interface WifiSetConfigListener extends ResponseListener<WifiSetConfigResponse>
{

}
