/*
 * Listener type bound to NetGetConfigResponse, used for network configuration queries.
 */
package com.cyritro.gattoip.packet;

public interface NetGetConfigListener extends ResponseListener<NetGetConfigResponse>
{

}
