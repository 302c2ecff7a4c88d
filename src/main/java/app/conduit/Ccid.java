package app.conduit;

import app.ui.util.MathUtils;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Channel identifier (CCID) of 16 bytes.
 */
public final class Ccid {

    /**
     * These 16 bytes are the identity used by equals and hashCode. getValue hands out this same
     * array, so writing to it changes how the CCID compares and hashes.
     */
    private final byte[] value;

    public Ccid(byte flags) {
        this(IotService.getInstance().getSecureRandom(), flags);
    }

    public Ccid(SecureRandom rand, byte flags) {
        this.value = new byte[16];
        rand.nextBytes(this.value);
        // Byte 0 is overwritten with the flags, so only the other 15 bytes stay random.
        this.value[0] = flags;
    }

    public Ccid(byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            throw new IllegalArgumentException("CCID id must not be null, and must be 16 bytes long!");
        }
        // The caller's array is stored as it is, not copied.
        this.value = bytes;
    }

    public Ccid(String hex) {
        this.value = MathUtils.fromHex(hex);
        if (this.value.length != 16) {
            throw new IllegalArgumentException("CCID id must be 16 bytes long!");
        }
    }

    public final byte[] getValue() {
        return value;
    }

    public final byte getFirstByte() {
        return this.value[0];
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Ccid)) {
            return false;
        }
        return Arrays.equals(this.value, ((Ccid) obj).value);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return MathUtils.toHex(value);
    }
}
