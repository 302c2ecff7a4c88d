package app.conduit.message;

/**
 * Byte buffer handed between a SequencedMessenger and its user.
 */
public final class MutableBytes {

    private byte[] bytes;

    public MutableBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return bytes == null ? 0 : bytes.length;
    }
}
