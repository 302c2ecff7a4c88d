/*
 * Builds a list pairings packet by hand rather than through CommandRequest: packet type, sequence,
 * multipart flag and a fixed flag byte.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public final class ListPairingsRequest extends GoIPRequest
{

	@Override
	public final byte[] buildPacket(GoIPDevice device)
	{
		final P_RequestPacker p = new P_RequestPacker();

		p.write(TYPE_PAIRING_REQUEST);
		p.write(this.getSequence());
		p.write(this.multiPart);
		// The four bits combine to the constant 0x0F.
		p.write((byte) (0x04 | 0x08 | 0x02 | 0x01));

		return p.toByteArray();
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.LIST_PAIRINGS;
	}
}
