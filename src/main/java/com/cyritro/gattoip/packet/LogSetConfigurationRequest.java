/*
 * Command that sets the log level; the level given at construction is the sole value written into
 * the packet body.
 */
package com.cyritro.gattoip.packet;

public final class LogSetConfigurationRequest extends CommandRequest
{
	private int mLogLevel;

	public LogSetConfigurationRequest(final int logLevel)
	{
		super(CMD_TYPE_LOG_SET_CONFIGURATION);

		mLogLevel = logLevel;
	}

	@Override
	/* package */ final void addDataToPacket(final P_RequestPacker p)
	{
		p.write(mLogLevel);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.LOG_SET_CONFIG;
	}
}
