/*
 * Command carrying one network command byte, chosen by the caller and written as the only body
 * value of the packet.
 */
package com.cyritro.gattoip.packet;

public final class NetCommandRequest extends CommandRequest
{
	private final byte netCommand;

	public NetCommandRequest(final byte netCommand)
	{
		super(CMD_TYPE_NET_COMMAND);

		this.netCommand = netCommand;
	}

	@Override
	/* package */ final void addDataToPacket(final P_RequestPacker p)
	{
		p.write(this.netCommand);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.NET_COMMAND;
	}
}
