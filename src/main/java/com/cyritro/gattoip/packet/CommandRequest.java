/*
 * Base for command packets. It writes the common header and the command code, then lets subclasses
 * append data through addDataToPacket.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public class CommandRequest extends GoIPRequest
{
    private final long m_command;

    public CommandRequest(long command)
    {
        super();
        m_command = command;
    }

    @Override
    public byte[] buildPacket(GoIPDevice device)
    {
        P_RequestPacker packer = new P_RequestPacker();
        packer.write(TYPE_COMMAND_REQUEST);
        packer.write(getSequence());
        packer.write(multiPart);
        packer.write(m_command);
        addDataToPacket(packer);
        return packer.toByteArray();
    }

    @Override
    public RequestType getType()
    {
        return RequestType.COMMAND;
    }

    /**
     * Package-private hook that buildPacket calls last; the base adds nothing, so the packet ends
     * after the command code.
     */
    void addDataToPacket(P_RequestPacker packer) {

    }
}
