/*
 * Response listener typed to IdentifyPeerResponse; it declares no methods of its own.
 */
package com.cyritro.gattoip.packet;

public interface IdentifyPeerListener extends ResponseListener<IdentifyPeerResponse>
{

}
