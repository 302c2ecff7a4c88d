/* Stand-in for the maker's crypto library (native, not to be had): the same calls done in Java over BouncyCastle. ChaCha20-Poly1305 (IETF with a 12-byte nonce = 4 zero bytes + the 8-byte nonce, and the original 64-bit-nonce form), X25519, Ed25519, an SRP-6a client (RFC 5054 3072-bit group, g = 5, SHA-512, HAP-style proofs) and SHA-256. */
package com.cyritro.enc;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class EncryptUtil
{
	private static final int TAG_LEN = 16;
	private static final SecureRandom s_random = new SecureRandom();
	private static volatile boolean s_logging = false;

	private EncryptUtil() {}

	public static void setLoggingEnabled(boolean enabled)
	{
		s_logging = enabled;
	}

	private static void log(String msg)
	{
		if (s_logging)
			System.out.println("EncryptUtil: " + msg);
	}

	// ---- ChaCha20-Poly1305, IETF form (12-byte nonce = 00 00 00 00 || nonce8)

	private static byte[] nonce12(byte[] nonce8)
	{
		final byte[] nonce = new byte[12];
		final byte[] n = nonce8 == null ? new byte[0] : nonce8;
		System.arraycopy(n, 0, nonce, 12 - Math.min(n.length, 8), Math.min(n.length, 8));
		return nonce;
	}

	/**
	 * Seals plaintext; returns ciphertext followed by the 16-byte tag.
	 */
	public static byte[] aeadEncrypt(byte[] key, byte[] plaintext, byte[] nonce8, byte[] aad)
	{
		try
		{
			final ChaCha20Poly1305 aead = new ChaCha20Poly1305();
			aead.init(true, new AEADParameters(new KeyParameter(key), TAG_LEN * 8, nonce12(nonce8), aad == null ? new byte[0] : aad));
			final byte[] out = new byte[aead.getOutputSize(plaintext.length)];
			int n = aead.processBytes(plaintext, 0, plaintext.length, out, 0);
			aead.doFinal(out, n);
			return out;
		}
		catch (Exception e)
		{
			log("seal failed: " + e);
			return null;
		}
	}

	/**
	 * Opens the first len bytes of buf (ciphertext followed by the tag); null when the tag does not
	 * match.
	 */
	public static byte[] aeadChacha20Poly1305Open(byte[] key, byte[] buf, int len, byte[] nonce8, byte[] aad)
	{
		try
		{
			final ChaCha20Poly1305 aead = new ChaCha20Poly1305();
			aead.init(false, new AEADParameters(new KeyParameter(key), TAG_LEN * 8, nonce12(nonce8), aad == null ? new byte[0] : aad));
			final byte[] out = new byte[aead.getOutputSize(len)];
			int n = aead.processBytes(buf, 0, len, out, 0);
			aead.doFinal(out, n);
			return out;
		}
		catch (Exception e)
		{
			log("open failed: " + e);
			return null;
		}
	}

	/**
	 * aeadEncrypt with no additional data.
	 */
	public static byte[] seal(byte[] message, byte[] nonce8, byte[] key)
	{
		return aeadEncrypt(key, message, nonce8, new byte[0]);
	}

	// ---- ChaCha20-Poly1305, original form with a 64-bit nonce

	private static byte[] poly1305Tag(byte[] polyKey, byte[] aad, byte[] ct, int ctLen)
	{
		final Poly1305 mac = new Poly1305();
		mac.init(new KeyParameter(polyKey));
		mac.update(aad, 0, aad.length);
		mac.update(Arrays.reverse(BigIntegers.asUnsignedByteArray(8, BigInteger.valueOf(aad.length))), 0, 8);
		mac.update(ct, 0, ctLen);
		mac.update(Arrays.reverse(BigIntegers.asUnsignedByteArray(8, BigInteger.valueOf(ctLen))), 0, 8);
		final byte[] tag = new byte[TAG_LEN];
		mac.doFinal(tag, 0);
		return tag;
	}

	private static ChaChaEngine chacha(byte[] key, byte[] nonce8, byte[] polyKeyOut)
	{
		final ChaChaEngine engine = new ChaChaEngine(20);
		engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce8));
		final byte[] block = new byte[64];
		engine.processBytes(new byte[64], 0, 64, block, 0);
		System.arraycopy(block, 0, polyKeyOut, 0, 32);
		return engine;
	}

	public static byte[] seal_nonce8(byte[] key, byte[] plaintext, byte[] nonce8)
	{
		final byte[] polyKey = new byte[32];
		final ChaChaEngine engine = chacha(key, nonce8, polyKey);
		final byte[] out = new byte[plaintext.length + TAG_LEN];
		engine.processBytes(plaintext, 0, plaintext.length, out, 0);
		System.arraycopy(poly1305Tag(polyKey, new byte[0], out, plaintext.length), 0, out, plaintext.length, TAG_LEN);
		return out;
	}

	public static byte[] aeadChacha20Poly1305Open_nonce8(byte[] key, byte[] buf, int len, byte[] nonce8, byte[] aad)
	{
		if (len < TAG_LEN)
			return null;
		final byte[] polyKey = new byte[32];
		final ChaChaEngine engine = chacha(key, nonce8, polyKey);
		final int ctLen = len - TAG_LEN;
		final byte[] tag = poly1305Tag(polyKey, aad == null ? new byte[0] : aad, buf, ctLen);
		if (!Arrays.constantTimeAreEqual(tag, Arrays.copyOfRange(buf, ctLen, len)))
			return null;
		final byte[] out = new byte[ctLen];
		engine.processBytes(buf, 0, ctLen, out, 0);
		return out;
	}

	// ---- X25519 and Ed25519

	/**
	 * X25519: privKey times the peer's public key, or times the base point when basePoint is null.
	 */
	public static byte[] curveDonna(byte[] privKey, byte[] basePoint)
	{
		final byte[] out = new byte[32];
		if (basePoint == null)
			X25519.scalarMultBase(privKey, 0, out, 0);
		else
			X25519.scalarMult(privKey, 0, basePoint, 0, out, 0);
		return out;
	}

	public static byte[] ed25519PublicKey(byte[] seed)
	{
		return new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
	}

	/**
	 * The 64-byte signature of message by the key with this 32-byte seed.
	 */
	public static byte[] ed25519Sign(byte[] message, byte[] seed, byte[] publicKey)
	{
		final Ed25519Signer signer = new Ed25519Signer();
		signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
		signer.update(message, 0, message.length);
		return signer.generateSignature();
	}

	/**
	 * 0 when signature is a valid signature of message by publicKey, -1 otherwise.
	 */
	public static int ed25519SignOpen(byte[] message, byte[] signature, byte[] publicKey)
	{
		try
		{
			final Ed25519Signer verifier = new Ed25519Signer();
			verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
			verifier.update(message, 0, message.length);
			return verifier.verifySignature(signature) ? 0 : -1;
		}
		catch (RuntimeException e)
		{
			return -1;
		}
	}

	// ---- hashes and tags

	public static byte[] sha256(byte[][] parts)
	{
		final SHA256Digest digest = new SHA256Digest();
		for (byte[] part : parts)
			digest.update(part, 0, part.length);
		final byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	private static byte[] hmac(Digest digest, byte[] key, byte[] message)
	{
		final HMac mac = new HMac(digest);
		mac.init(new KeyParameter(key));
		mac.update(message, 0, message.length);
		final byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	/**
	 * The authentication tag of salt under password: HMAC-SHA-512.
	 */
	public static byte[] verifyAuthTagNative(byte[] salt, byte[] password)
	{
		return hmac(new SHA512Digest(), password, salt);
	}

	/**
	 * The cloud relay's auth token for an address: HMAC-SHA-256 of the address under the entropy.
	 */
	public static byte[] a(byte[] entropy, byte[] address)
	{
		return hmac(new SHA256Digest(), entropy, address);
	}

	// ---- SRP-6a client

	private static final class SrpClient
	{
		String username = "";
		String password = "";
		SRP6GroupParameters group;
		BigInteger a, A, B;
		byte[] K, M1;
		byte[] salt;
	}

	private static final int MAX_CLIENTS = 32;

	/**
	 * The live SRP clients by handle; the oldest are dropped once there are more than MAX_CLIENTS
	 * (a handle is replaced on every reset and never freed by its owner).
	 */
	private static final Map<Long, SrpClient> s_clients = new LinkedHashMap<Long, SrpClient>()
	{
		@Override protected boolean removeEldestEntry(Map.Entry<Long, SrpClient> eldest)
		{
			return size() > MAX_CLIENTS;
		}
	};
	private static final AtomicLong s_nextHandle = new AtomicLong(1);

	private static SrpClient client(long handle)
	{
		synchronized (s_clients)
		{
			final SrpClient c = s_clients.get(handle);
			if (c == null)
				throw new IllegalStateException("No SRP client " + handle);
			return c;
		}
	}

	private static byte[] H(byte[]... parts)
	{
		final SHA512Digest digest = new SHA512Digest();
		for (byte[] part : parts)
			digest.update(part, 0, part.length);
		final byte[] out = new byte[64];
		digest.doFinal(out, 0);
		return out;
	}

	public static long newClient()
	{
		final long handle = s_nextHandle.getAndIncrement();
		synchronized (s_clients)
		{
			s_clients.put(handle, new SrpClient());
		}
		return handle;
	}

	public static void setUsername(long handle, String username)
	{
		client(handle).username = username;
	}

	public static void setAuthPassword(long handle, String password)
	{
		client(handle).password = password;
	}

	/**
	 * Picks the RFC 5054 group of this many bits (1024, 1536, 2048, 3072, 4096, 6144 or 8192) with
	 * generator g (big-endian; null or empty keeps the group's own) and returns the modulus length
	 * in bytes.
	 */
	public static int setParams(long handle, int bits, byte[] g)
	{
		SRP6GroupParameters group;
		switch (bits)
		{
			case 1024: group = SRP6StandardGroups.rfc5054_1024; break;
			case 1536: group = SRP6StandardGroups.rfc5054_1536; break;
			case 2048: group = SRP6StandardGroups.rfc5054_2048; break;
			case 4096: group = SRP6StandardGroups.rfc5054_4096; break;
			case 6144: group = SRP6StandardGroups.rfc5054_6144; break;
			case 8192: group = SRP6StandardGroups.rfc5054_8192; break;
			default: group = SRP6StandardGroups.rfc5054_3072; break;
		}
		if (g != null && g.length > 0)
			group = new SRP6GroupParameters(group.getN(), new BigInteger(1, g));
		client(handle).group = group;
		return (group.getN().bitLength() + 7) / 8;
	}

	/**
	 * The peer's public value B, which computeKey works with.
	 */
	public static void setServerPublicKey(long handle, byte[] B)
	{
		client(handle).B = new BigInteger(1, B);
	}

	/**
	 * A fresh secret a and the public value A = g^a mod N, padded to the modulus length.
	 */
	public static byte[] genPub(long handle, int modLen)
	{
		final SrpClient c = client(handle);
		c.a = BigIntegers.createRandomInRange(BigInteger.ONE, c.group.getN().subtract(BigInteger.ONE), s_random);
		c.A = c.group.getG().modPow(c.a, c.group.getN());
		return BigIntegers.asUnsignedByteArray(modLen, c.A);
	}

	/**
	 * The session key K = H(S) with S = (B - k*g^x)^(a + u*x) mod N; null when B is not valid.
	 */
	public static byte[] computeKey(long handle, byte[] salt, int modLen)
	{
		final SrpClient c = client(handle);
		final BigInteger N = c.group.getN();
		final BigInteger g = c.group.getG();
		if (c.B == null || c.A == null || c.B.mod(N).signum() == 0)
			return null;
		final SHA512Digest digest = new SHA512Digest();
		final BigInteger x = SRP6Util.calculateX(digest, N, salt, c.username.getBytes(StandardCharsets.UTF_8), c.password.getBytes(StandardCharsets.UTF_8));
		final BigInteger k = SRP6Util.calculateK(digest, N, g);
		final BigInteger u = SRP6Util.calculateU(digest, N, c.A, c.B);
		final BigInteger S = c.B.subtract(g.modPow(x, N).multiply(k).mod(N)).mod(N).modPow(u.multiply(x).add(c.a), N);
		c.salt = salt.clone();
		c.K = H(BigIntegers.asUnsignedByteArray(modLen, S));
		return c.K.clone();
	}

	/**
	 * The client's proof M1 = H(H(N) xor H(g), H(I), s, A, B, K).
	 */
	public static byte[] respond(long handle, int modLen)
	{
		final SrpClient c = client(handle);
		if (c.K == null)
			return null;
		c.M1 = srpProof(c.group, c.username, c.salt, BigIntegers.asUnsignedByteArray(modLen, c.A), BigIntegers.asUnsignedByteArray(modLen, c.B), c.K);
		return c.M1.clone();
	}

	/**
	 * Whether M2 is the peer's proof H(A, M1, K).
	 */
	public static boolean verify(long handle, byte[] M2)
	{
		final SrpClient c = client(handle);
		if (c.M1 == null || M2 == null)
			return false;
		final int modLen = (c.group.getN().bitLength() + 7) / 8;
		return Arrays.constantTimeAreEqual(H(BigIntegers.asUnsignedByteArray(modLen, c.A), c.M1, c.K), M2);
	}

	/**
	 * M1 = H(H(N) xor H(g), H(I), s, A, B, K), with N and A, B as given and g unpadded.
	 */
	public static byte[] srpProof(SRP6GroupParameters group, String username, byte[] salt, byte[] A, byte[] B, byte[] K)
	{
		final byte[] hN = H(BigIntegers.asUnsignedByteArray(group.getN()));
		final byte[] hg = H(BigIntegers.asUnsignedByteArray(group.getG()));
		for (int i = 0; i < hN.length; i++)
			hN[i] ^= hg[i];
		return H(hN, H(username.getBytes(StandardCharsets.UTF_8)), salt, A, B, K);
	}
}
