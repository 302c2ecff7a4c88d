/*
 * Requests an id from the device, optionally followed by a raw data buffer.
 */
package com.cyritro.gattoip.packet;

@SuppressWarnings("unused")
public final class GetIdRequest extends CommandRequest
{
    private byte[] mBufferData;

    public GetIdRequest()
    {
        super(CMD_TYPE_GET_ID);
    }

    @Override
    void addDataToPacket(P_RequestPacker packer)
    {
        if (mBufferData != null && mBufferData.length > 0)
            packer.write(mBufferData);
    }

    @Override
    public final RequestType getType()
    {
        return RequestType.CMD_GET_ID;
    }

    public GetIdRequest(byte[] bufferData)
    {
        super(CMD_TYPE_GET_ID);
        mBufferData = bufferData;
    }
}
