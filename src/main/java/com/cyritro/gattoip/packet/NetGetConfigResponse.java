/*
 * Parses the network configuration reply into a MAC, an IPv4 address, netmask and gateway, IPv6
 * addresses mapped to prefix lengths, and a host name. The base command fields are read first,
 * then these values in fixed order. Each IPv4 value arrives as a number whose low 32 bits become a
 * 4-byte address. A failure stops reading and leaves the later fields null.
 */
package com.cyritro.gattoip.packet;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.util.Utils_String;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.core.MessageUnpacker;

public final class NetGetConfigResponse extends CommandResponse
{
	private String mNetMac;
	private InetAddress mIp4Address;
	private InetAddress mIp4NetMask;
	private InetAddress mIp4Gateway;
	private Map<InetAddress, Long> mIp6Map;
	private String mHostName;

	public NetGetConfigResponse(final byte[] rawData)
	{
		super(rawData);
	}

	public final String getHostname()
	{
		return this.mHostName;
	}

	public final InetAddress getIp4Address()
	{
		return this.mIp4Address;
	}

	public final InetAddress getIp4Gateway()
	{
		return this.mIp4Gateway;
	}

	public final InetAddress getIp4NetMask()
	{
		return this.mIp4NetMask;
	}

	public final Map<InetAddress, Long> getIp6Map()
	{
		return this.mIp6Map;
	}

	public final String getNetMacAddress()
	{
		return this.mNetMac;
	}

	@Override
	protected final void parseResponse(final MessageUnpacker unpacker)
	{
		super.parseResponse(unpacker);

		try
		{
			int newHeaderSize = unpacker.unpackBinaryHeader();

			byte[] tmpBuffer = new byte[newHeaderSize];

			unpacker.readPayload(tmpBuffer);

			this.mNetMac = Utils_String.bytesToMacAddress(tmpBuffer);

			// The cast keeps the low 32 bits, so 3232235777 (0xC0A80101) becomes the int
			// -1062731519 before conversion to bytes.
			this.mIp4Address = InetAddress.getByAddress(MathUtils.intToBytes((int) unpacker.unpackLong()));

			this.mIp4NetMask = InetAddress.getByAddress(MathUtils.intToBytes((int) unpacker.unpackLong()));

			this.mIp4Gateway = InetAddress.getByAddress(MathUtils.intToBytes((int) unpacker.unpackLong()));

			int mapSize = unpacker.unpackArrayHeader();
			this.mIp6Map = new HashMap<InetAddress, Long>(mapSize);

			for (int i = 0; i < mapSize; i++)
			{
				// Each entry is itself an array whose header is read and dropped, on the
				// assumption that an address is followed by a prefix length.
				unpacker.unpackArrayHeader();
				int ip6Length = unpacker.unpackBinaryHeader();

				final byte[] ip6Data = new byte[ip6Length];
				unpacker.readPayload(ip6Data);

				// getByAddress accepts only 4 or 16 bytes; any other length throws and ends
				// parsing.
				final InetAddress inetAddress = InetAddress.getByAddress(ip6Data);
				final long ip6Preflen = unpacker.unpackLong();
				// A repeated address overwrites the earlier prefix length.
				this.mIp6Map.put(inetAddress, ip6Preflen);
			}

			this.mHostName = unpacker.unpackString();
		}
		catch (final Exception e)
		{
			this.parseException();
			e.printStackTrace();
		}
	}

}
