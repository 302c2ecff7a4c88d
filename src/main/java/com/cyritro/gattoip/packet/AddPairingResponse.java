/*
 * Response to an add-pairing request. It has no body, so parseResponse reads nothing.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public class AddPairingResponse extends GoIPResponse
{
    public AddPairingResponse(byte[] packet)
    {
        super(packet, true);
    }

    @Override
    protected void parseResponse(MessageUnpacker unpacker)
    {

    }
}
