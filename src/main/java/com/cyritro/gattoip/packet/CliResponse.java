/*
 * Holds the single string a device returns for a CLI request.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public final class CliResponse extends GoIPResponse
{
    private String cliResponse;

    CliResponse(byte[] response) {
        super(response, true);
    }

    public final String getResponse()
    {
        return cliResponse;
    }

    @Override
    protected final void parseResponse(MessageUnpacker unpacker) {
        // When decoding fails, parseException is called and cliResponse stays null, so callers of
        // getResponse must handle null.
        try {
            cliResponse = unpacker.unpackString();
        } catch (Exception e) {
            parseException();
            e.printStackTrace();
        }
    }
}
