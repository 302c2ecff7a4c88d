/*
 * Parses the reply to a log configuration query: the base command fields first, then a single
 * integer log level.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public final class LogGetConfigurationResponse extends CommandResponse
{
	long mLogLevel;

	public LogGetConfigurationResponse(final byte[] rawData)
	{
		super(rawData);
	}

	@Override
	protected final void parseResponse(final MessageUnpacker unpacker)
	{
		super.parseResponse(unpacker);

		try
		{
			// The level stays 0 if this read fails.
			this.mLogLevel = unpacker.unpackInt();
		}
		catch (final Exception e)
		{
			this.parseException();

			e.printStackTrace();
		}
	}

}
