/*
 * Base response for command requests. The no-argument constructor passes a null packet and false
 * to GoIPResponse.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public class CommandResponse extends GoIPResponse
{
    protected CommandResponse(byte[] response)
    {
        super(response, true);
    }

    protected CommandResponse()
    {
        super(null, false);
    }

    @Override
    protected void parseResponse(MessageUnpacker unpacker)
    {

    }
}
