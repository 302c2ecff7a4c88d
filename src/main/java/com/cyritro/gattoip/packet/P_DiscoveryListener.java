/*
 * Abstract base listener bound to P_DiscoveryResponse, with no methods of its own.
 */
package com.cyritro.gattoip.packet;

public abstract class P_DiscoveryListener implements ResponseListener<P_DiscoveryResponse>
{
}
