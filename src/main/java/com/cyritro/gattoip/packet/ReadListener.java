package com.cyritro.gattoip.packet;

/**
 * Interface used to listen for the response of reading an attribute
 */
public interface ReadListener extends ResponseListener<ReadResponse>
{

}
