/*
 * Listener type bound to ListPairingsResponse, used for list pairings requests.
 */
package com.cyritro.gattoip.packet;

public interface ListPairingsListener extends ResponseListener<ListPairingsResponse>
{

}
