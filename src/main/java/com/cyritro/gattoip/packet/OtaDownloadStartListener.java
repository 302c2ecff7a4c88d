/*
 * Listener type bound to OtaDownloadStartResponse, used to start an OTA download.
 */
package com.cyritro.gattoip.packet;

public interface OtaDownloadStartListener extends ResponseListener<OtaDownloadStartResponse>
{

}
