package app.conduit.message;

import app.bytes.ByteUtil;

/**
 * Conduit data body: both headers followed by the data carried to the peer.
 */
public class ConduitPacket extends ConduitHeaderPacket {

    private byte[] payload = new byte[0];

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getBytes() {
        return ByteUtil.concat(super.getBytes(), payload);
    }
}
