/*
 * Listener type bound to LogStartMonitorResponse, used when starting log monitoring.
 */
package com.cyritro.gattoip.packet;

public interface LogStartMonitorListener extends ResponseListener<LogStartMonitorResponse>
{

}
