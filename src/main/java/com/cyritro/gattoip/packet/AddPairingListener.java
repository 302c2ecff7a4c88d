/*
 * Callback type that receives the AddPairingResponse for an add-pairing request.
 */
package com.cyritro.gattoip.packet;

public interface AddPairingListener extends ResponseListener<AddPairingResponse> {
}
