/*
 * Builds a discovery packet by hand: packet type, sequence, multipart flag and the caller's
 * options value, written in that order.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public final class P_DiscoveryRequest extends GoIPRequest
{

	/**
	 * Passed through unchanged as the last packet field.
	 */
	private final long m_options;

	public P_DiscoveryRequest(final long options)
	{
		this.m_options = options;
	}

	@Override
	public final byte[] buildPacket(final GoIPDevice device)
	{
		final P_RequestPacker p = new P_RequestPacker();

		p.write(TYPE_DISCOVER_REQUEST);
		p.write(this.getSequence());
		p.write(this.multiPart);
		p.write(this.m_options);

		return p.toByteArray();
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.DISCOVERY;
	}

}
