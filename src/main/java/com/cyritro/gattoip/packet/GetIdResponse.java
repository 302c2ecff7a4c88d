/*
 * Reads the pairing id string from a get-id response.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public final class GetIdResponse extends CommandResponse
{
    private String mPairingId;

    GetIdResponse(byte[] response)
    {
        super(response);
    }

    public final String pairingId()
    {
        return mPairingId;
    }

    @Override
    protected final void parseResponse(MessageUnpacker unpacker)
    {
        // If unpacking fails, parseException is called and pairingId() keeps returning null.
        try
        {
            mPairingId = unpacker.unpackString();
        }
        catch (Exception e)
        {
            parseException();
            e.printStackTrace();
        }
    }
}
