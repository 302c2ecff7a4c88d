package app.conduit.message;

import app.bytes.ByteProvider;

/**
 * Body of a conduit message. Its bytes are what a Connection seals with the session key.
 */
public abstract class ProtocolPacket implements ByteProvider {

    @Override
    public abstract byte[] getBytes();
}
