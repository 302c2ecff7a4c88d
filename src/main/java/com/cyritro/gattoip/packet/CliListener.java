/*
 * Callback type that receives the CliResponse for a command-line request.
 */
package com.cyritro.gattoip.packet;

public interface CliListener extends ResponseListener<CliResponse> {

}
