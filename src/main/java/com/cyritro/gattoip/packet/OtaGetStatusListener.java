/*
 * Listener type bound to OtaGetStatusResponse, used for OTA status queries.
 */
package com.cyritro.gattoip.packet;

public interface OtaGetStatusListener extends ResponseListener<OtaGetStatusResponse>
{

}
