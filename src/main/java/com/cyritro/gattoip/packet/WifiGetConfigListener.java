/*
 * Callback type for responses to Wi-Fi get-config requests.
 */
package com.cyritro.gattoip.packet;

public interface WifiGetConfigListener extends ResponseListener<WifiGetConfigResponse>
{

}
