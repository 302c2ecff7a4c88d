/*
 * Parses the reply to a remove-slave-pairing request; if its integer payload cannot be read, the
 * failure is reported through parseException and a stack trace.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public final class RemoveSlavePairingResponse extends GoIPResponse
{

	RemoveSlavePairingResponse(byte[] packet)
	{
		super(packet, true);
	}

	@Override
	protected void parseResponse(MessageUnpacker unpacker)
	{
		try
		{
			// the value is read and discarded
			unpacker.unpackLong();
		} catch (Exception e)
		{
			parseException();
			e.printStackTrace();
		}
	}

}
