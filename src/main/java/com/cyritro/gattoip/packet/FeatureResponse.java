/*
 * Sends response parsing to parseFeatureResponse, which subclasses override; the base version
 * reads nothing.
 */
package com.cyritro.gattoip.packet;

import org.msgpack.core.MessageUnpacker;

public class FeatureResponse extends CommandResponse
{
    public FeatureResponse(byte[] packet)
    {
        super(packet);
    }

    @Override
    protected void parseResponse(MessageUnpacker unpacker)
    {
        parseFeatureResponse(unpacker);
    }

    public void parseFeatureResponse(MessageUnpacker unpacker)
    {

    }
}
