package com.cyritro.gattoip.packet;

/**
 * Interface used to listen for the response of querying the device for what pairings exist
 */
public interface QueryPairingsListener extends ResponseListener<QueryPairingsResponse>
{

}
