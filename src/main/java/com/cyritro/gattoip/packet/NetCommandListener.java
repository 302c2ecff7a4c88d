/*
 * Listener type bound to NetCommandResponse, used for network commands.
 */
package com.cyritro.gattoip.packet;

public interface NetCommandListener extends ResponseListener<NetCommandResponse>
{

}
