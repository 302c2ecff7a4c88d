/*
 * Empty marker interface, implemented by pairing requests such as P_PairSetupExchangeRequest.
 */
package com.cyritro.gattoip.packet;

public interface P_IPairingRequest
{
}
