/*
 * Listener type bound to OtaCommitResponse, used for OTA commits.
 */
package com.cyritro.gattoip.packet;

public interface OtaCommitListener extends ResponseListener<OtaCommitResponse>
{

}
