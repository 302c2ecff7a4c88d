/*
 * Callback type that receives the CommandResponse for a command request.
 */
package com.cyritro.gattoip.packet;

public interface CommandListener extends ResponseListener<CommandResponse> {

}
