/*
 * Response listener typed to InitiateMasterPairingResponse; it declares no methods of its own.
 */
package com.cyritro.gattoip.packet;

public interface InitiateMasterPairingListener extends ResponseListener<InitiateMasterPairingResponse>
{

}
