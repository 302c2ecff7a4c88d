/*
 * Static wrappers around EncryptUtil's native pairing crypto: AEAD seal and open, Curve25519,
 * Ed25519 signing and verification, and an auth-tag check. Two helpers are built in Java, one
 * packing three values with P_PairingPacker and one deriving a 32-byte buffer with HKDF-SHA512.
 */
package com.cyritro.gattoip;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.gattoip.packet.P_PairingPacker;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

public final class P_GoIPPairUtils {

    public static byte[] aeadChacha20Poly1305Open(final byte[] key, final byte[] nonce, final int commonNonceLen, final byte[] add, final byte[] data) {
        return EncryptUtil.aeadChacha20Poly1305Open(key, nonce, commonNonceLen, add, data);
    }
    
    public static byte[] aeadEncrypt(final byte[] key, final byte[] nonce, final byte[] add, final byte[] data) {
        return EncryptUtil.aeadEncrypt(key, nonce, add, data);
    }

    public static byte[] aeadOpen(final byte[] key, final byte[] nonce, final byte[] data) {
        // Opens with empty associated data and passes the full nonce length as the common nonce
        // length.
        return EncryptUtil.aeadChacha20Poly1305Open(key, nonce, nonce.length, new byte[] {}, data);
    }

    public static byte[] curveDonna(final byte[] privKey, final byte[] basePoint) {
        return EncryptUtil.curveDonna(privKey, basePoint);
    }

    public static byte[] ed25519PublicKey(final byte[] ed25519_priv) {
        return EncryptUtil.ed25519PublicKey(ed25519_priv);
    }

    public static byte[] ed25519Sign(final byte[] localPairingId, final byte[] key, final byte[] xBuf) {
        return EncryptUtil.ed25519Sign(localPairingId, key, xBuf);
    }

    public static int ed25519SignOpen(final byte[] message, final byte[] signature, final byte[] key) {
        return EncryptUtil.ed25519SignOpen(message, signature, key);
    }

    /**
     * Writes A, B and C into one packer in that order and returns its bytes, so swapping the
     * arguments changes the output.
     */
    public static byte[] generateABCXYZ(byte[] A, byte[] B, byte[] C) {
        P_PairingPacker packer = new P_PairingPacker();
        packer.write(A);
        packer.write(B);
        packer.write(C);
        return packer.toByteArray();
    }

    public static byte[] generateXBuf(byte[] derivedInfo, byte[] clientDhPub, byte[] serverDhPub) {
        byte[] xBuf = new byte[32];
        HKDFBytesGenerator keyStreamGenerator = new HKDFBytesGenerator(new SHA512Digest());
        // BouncyCastle's HKDFParameters takes key material, salt and info in that order. So
        // derivedInfo is the key material, clientDhPub the salt and serverDhPub the info, and the
        // first 32 output bytes become the result.
        keyStreamGenerator.init(new HKDFParameters(derivedInfo, clientDhPub, serverDhPub));

        keyStreamGenerator.generateBytes(xBuf, 0, 32);
        return xBuf;
    }

    public static byte[] seal(final byte[] message, final byte[] remotePairingId, final byte[] key) {
        return EncryptUtil.seal(message, remotePairingId, key);
    }

    public static byte[] verifyAuthTag(final byte[] salt, final byte[] password) {
        return EncryptUtil.verifyAuthTagNative(salt, password);
    }
}
