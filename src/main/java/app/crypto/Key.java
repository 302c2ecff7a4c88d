/*
 * Private key that holds the caller's byte array with no length check; keyLength fixes 32, which
 * ByteUtil uses for clamped scalars.
 */
package app.crypto;

import app.bytes.ByteProvider;

public final class Key extends KeyBase implements ByteProvider {

    private byte[] bytes = new byte[32];

    public Key(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] getBytes() {
        return bytes;
    }

    public static int keyLength() {
        return 32;
    }
}
