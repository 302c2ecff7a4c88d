/*
 * Callback type for the per-write results of a WriteRequest.
 */
package com.cyritro.gattoip.packet;

public interface WriteListener extends ResponseListener<WriteResponse>
{

}
