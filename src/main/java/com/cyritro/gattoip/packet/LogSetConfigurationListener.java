/*
 * Listener type bound to LogSetConfigurationResponse, used for log level changes.
 */
package com.cyritro.gattoip.packet;

public interface LogSetConfigurationListener extends ResponseListener<LogSetConfigurationResponse>
{

}
