/*
 * Response to a remove-pairing request; parseResponse reads nothing, so only the base response
 * state is kept.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public final class RemovePairingResponse extends GoIPResponse
{

	public RemovePairingResponse(byte[] packet)
	{
		super(packet, true);
	}

	@Override
	protected final void parseResponse(MessageUnpacker unpacker)
	{
		// Noop
	}

}
