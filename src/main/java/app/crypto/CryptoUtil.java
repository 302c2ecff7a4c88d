/*
 * Thin static wrappers over EncryptUtil for opening packets, sealing plaintext and computing
 * shared secrets; the open and seal calls both pass the fixed protocolTag bytes.
 */
package app.crypto;

import com.cyritro.enc.EncryptUtil;

import java.net.DatagramPacket;

public final class CryptoUtil {

    private static final byte[] protocolTag = new byte[] {76, 111, 110, 103, 87, 97, 119, 101};
    // 32-byte public key; placeholder value
    private static byte[] basepointBytes = new byte[32];

    public static byte[] openPacket(SecretKey2 sk, DatagramPacket packet) {
        final byte[] data = packet.getData();
        // getData returns the whole backing buffer, so packet.getLength() is passed along to say
        // how many of its bytes were received.
        return EncryptUtil.aeadChacha20Poly1305Open_nonce8(sk.getBytes(), data, packet.getLength(), protocolTag, new byte[0]);
    }

    public static  byte[] seal(SecretKey2 sk, byte[] plaintext) {
        return EncryptUtil.seal_nonce8(sk.getBytes(), plaintext, protocolTag);
    }

    public static  byte[] sharedSecret(Key privateKey, PublicKey2 publicKey) {
        return EncryptUtil.curveDonna(privateKey.getBytes(), publicKey.getBytes());
    }

    public static PublicKey2 getBasepoint() {
        // Each call wraps the same static array, so changing the bytes of one returned key changes
        // all of them.
        return new PublicKey2(basepointBytes);
    }

}
