/*
 * Builds a packet that sends one command-line string to the device.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

@SuppressWarnings("all")
public final class CliRequest extends GoIPRequest
{
    private String cliCommand;

    public CliRequest(String cliCommand)
    {
        this.cliCommand = cliCommand;
    }

    @Override
    public final byte[] buildPacket(GoIPDevice device)
    {
        // The layout is request type, sequence and multiPart flag, with the command string as the
        // last field.
        P_RequestPacker packer = new P_RequestPacker();
        packer.write(TYPE_CLI_REQUEST);
        packer.write(getSequence());
        packer.write(multiPart);
        packer.write(cliCommand);
        return packer.toByteArray();
    }

    @Override
    public final RequestType getType()
    {
        return RequestType.CLI;
    }
}
