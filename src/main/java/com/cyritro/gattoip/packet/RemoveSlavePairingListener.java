/*
 * Callback type for responses to remove-slave-pairing requests.
 */
package com.cyritro.gattoip.packet;

public interface RemoveSlavePairingListener extends ResponseListener<RemoveSlavePairingResponse>
{

}
