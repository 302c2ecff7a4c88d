/*
 * Command that stops log monitoring; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class LogStopMonitorRequest extends CommandRequest
{
	public LogStopMonitorRequest()
	{
		super(CMD_TYPE_LOG_STOP_MONITOR);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.LOG_STOP_MONITOR;
	}
}
