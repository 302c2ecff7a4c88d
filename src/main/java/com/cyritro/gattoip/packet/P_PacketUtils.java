/*
 * Static pass-throughs to a WriteRequest's write count and iids; not instantiable.
 */
package com.cyritro.gattoip.packet;

public final class P_PacketUtils
{

	private P_PacketUtils() {}

	public static int getWriteCount(WriteRequest packet)
	{
		return packet.getWriteCount();
	}

	public static long[] getIidsFromWriteRequest(WriteRequest packet)
	{
		return packet.getIids();
	}
}
