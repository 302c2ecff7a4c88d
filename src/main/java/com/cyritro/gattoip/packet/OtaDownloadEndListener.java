/*
 * Listener type bound to OtaDownloadEndResponse, used to end an OTA download.
 */
package com.cyritro.gattoip.packet;

public interface OtaDownloadEndListener extends ResponseListener<OtaDownloadEndResponse>
{

}
