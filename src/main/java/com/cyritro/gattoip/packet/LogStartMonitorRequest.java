/*
 * Command that starts log monitoring; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class LogStartMonitorRequest extends CommandRequest
{
	public LogStartMonitorRequest()
	{
		super(CMD_TYPE_LOG_START_MONITOR);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.LOG_START_MONITOR;
	}
}
