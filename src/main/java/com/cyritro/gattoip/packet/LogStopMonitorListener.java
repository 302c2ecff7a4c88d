/*
 * Listener type bound to LogStopMonitorResponse, used when stopping log monitoring.
 */
package com.cyritro.gattoip.packet;

public interface LogStopMonitorListener extends ResponseListener<LogStopMonitorResponse>
{

}
