/*
 * Listener type bound to LogGetConfigurationResponse, used for log configuration queries.
 */
package com.cyritro.gattoip.packet;

public interface LogGetConfigurationListener extends ResponseListener<LogGetConfigurationResponse>
{

}
