/*
 * Listener type bound to OtaDownloadDataResponse, used for OTA data chunks.
 */
package com.cyritro.gattoip.packet;

public interface OtaDownloadDataListener extends ResponseListener<OtaDownloadDataResponse>
{

}
