/*
 * Log configuration query command; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class LogGetConfigurationRequest extends CommandRequest
{
	public LogGetConfigurationRequest()
	{
		super(CMD_TYPE_LOG_GET_CONFIGURATION);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.LOG_GET_CONFIG;
	}
}
