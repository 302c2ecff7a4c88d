/*
 * Finds a 64-bit nonce for an address and a CCID whose SHA-256 digest starts with 20 zero bits,
 * and packs it into a 13-byte proof that can also be parsed from a string. mine hashes the 28-byte
 * buffer of address, first 16 CCID bytes and nonce, and raises the nonce by one until a digest
 * qualifies.
 */
package app.crypto;

import android.util.Log;

import app.conduit.Ccid;
import app.ui.util.MathUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ProofOfWork extends Payload {

    private final byte[] work;

    public ProofOfWork(byte[] work) {
        if (work.length != 13) {
            throw new IllegalArgumentException("Proof of work MUST be 13 bytes long!");
        }
        this.work = work;
        setData(work);
    }

    public static ProofOfWork mine(int addr, Ccid ccid) {
        long iterations = 0;
        // Layout: bytes 0-3 hold the address, bytes 4-19 the CCID prefix and bytes 20-27 the
        // nonce, which starts at zero.
        byte[] lookup = new byte[28];
        System.arraycopy(MathUtils.intToBytes(addr), 0, lookup, 0, 4);
        // ccid.getValue must supply at least 16 bytes; any bytes beyond 16 are ignored.
        System.arraycopy(ccid.getValue(), 00, lookup, 4, 16);
        System.arraycopy(MathUtils.longToBytes(0), 0, lookup, 20, 8);
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        long starttime = System.currentTimeMillis();
        while (true) {
            byte[] digest = md.digest(lookup);
            md.reset();
            // It SHOULD be noted that this loop may NEVER exit
            if (digest != null && digest.length == 32) {
                boolean c = digest[0] == 0x00;
                c = c && digest[1] == 0x00;
                // Shifting a signed byte of 0x80 or more gives a negative result, so only
                // 0x00-0x0F pass; with bytes 0 and 1 also zero this means 20 zero bits, about a
                // million hashes on average.
                c = c && digest[2] >> 4 == 0x00;
                if (c) {
                    long endtime = System.currentTimeMillis();
                    long runtime = endtime - starttime;
                    // runtime can be 0 ms; because the rate is computed in double, this logs
                    // Infinity or NaN instead of throwing.
                    Log.d("POW", "Finished pow calculation in " + iterations +  " iterations after " + runtime/1000 + " seconds at a rate of " + (iterations * 1000.0) / (runtime) + " hashes/second");
                    // Proof layout: byte 0 is zero, bytes 1-4 hold the address and bytes 5-12 the
                    // winning nonce; the CCID is not included.
                    byte[] pow = new byte[13];
                    pow[0] = 0x00;
                    System.arraycopy(MathUtils.intToBytes(addr), 0, pow, 1, 4);
                    System.arraycopy(MathUtils.longToBytes(iterations), 0, pow, 5, 8);
                    return new ProofOfWork(pow);
                }
                ++iterations;
                // Increment the nonce and hash again
                System.arraycopy(MathUtils.longToBytes(iterations), 0, lookup, 20, 8);
            } else {
                return null;
            }
        }
    }

    @Override
    public final byte[] getBytes() {
        return work;
    }

    public final byte[] getWork() {
        return work;
    }

    @Override
    public final String toString() {
        return MathUtils.bytesToString(work);
    }

    public ProofOfWork(String work) {
        // A null string is rejected with the same IllegalArgumentException as a wrong length.
        this.work = work != null ? MathUtils.stringToBytes(work) : null;
        if (this.work == null || this.work.length != 13) {
            throw new IllegalArgumentException("Proof of work MUST be 13 bytes long!");
        }
        setData(this.work);
    }

}
