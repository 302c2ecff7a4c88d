/* Stand-in product (simulated device), start: the product's side of pairing on one connection. Pair-setup is SRP-6a (RFC 5054 3072-bit group, g = 5, SHA-512, user "Pair-Setup", the product's setup code) and an Ed25519-signed exchange of long-term keys sealed with ChaCha20-Poly1305; pair-verify is an X25519 exchange signed with the long-term keys, whose shared secret keys the session. Add, remove and query pairings change the product's list of controllers; removing a secondary switch drops it from the product's secondary list. */
package standin.product;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.BigIntegers;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public final class AccessoryPairing
{
	private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_3072;
	private static final int MOD_LEN = (GROUP.getN().bitLength() + 7) / 8;
	private static final byte[] USER = "Pair-Setup".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom s_random = new SecureRandom();

	public static final int METHOD_SRP = 1;
	public static final int METHOD_PROXIMITY = 3;

	private final StandInProduct m_product;

	private SRP6Server m_srp;
	private byte[] m_salt;
	private byte[] m_B;
	private byte[] m_K;

	private byte[] m_ownEphemeralPrivate;
	private byte[] m_ownEphemeralPublic;
	private byte[] m_peerEphemeral;
	private byte[] m_shared;
	private byte[] m_verifyKey;

	private byte[] m_sessionSecret;
	private String m_controllerId;

	AccessoryPairing(StandInProduct product)
	{
		m_product = product;
	}

	/**
	 * The secret that keys the session, once pair-verify finished; null before.
	 */
	public byte[] sessionSecret()
	{
		return m_sessionSecret;
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] sha512(byte[]... parts)
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("SHA-512");
			for (byte[] part : parts)
				digest.update(part);
			return digest.digest();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hkdf(byte[] ikm, String salt, String info)
	{
		final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
		hkdf.init(new HKDFParameters(ikm, ascii(salt), ascii(info)));
		final byte[] out = new byte[32];
		hkdf.generateBytes(out, 0, 32);
		return out;
	}

	private static byte[] aead(boolean seal, byte[] key, String nonce8, byte[] data)
	{
		try
		{
			final byte[] nonce = new byte[12];
			System.arraycopy(ascii(nonce8), 0, nonce, 4, 8);
			final ChaCha20Poly1305 aead = new ChaCha20Poly1305();
			aead.init(seal, new AEADParameters(new KeyParameter(key), 128, nonce, new byte[0]));
			final byte[] out = new byte[aead.getOutputSize(data.length)];
			final int n = aead.processBytes(data, 0, data.length, out, 0);
			aead.doFinal(out, n);
			return out;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static byte[][] unpackBinaries(byte[] data, int count) throws IOException
	{
		final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
		final byte[][] parts = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			parts[i] = new byte[unpacker.unpackBinaryHeader()];
			unpacker.readPayload(parts[i]);
		}
		return parts;
	}

	/**
	 * Answers one pairing request (type 12); the response body starts with the response's pairing
	 * type.
	 */
	public byte[] handle(GoipWire.Request request) throws IOException
	{
		final int pairingType = request.fields.unpackInt();
		switch (pairingType)
		{
			case 1:		return setupStart(request, request.fields.unpackInt());
			case 3:		return setupVerify(request, request.readBinary(), request.readBinary());
			case 5:		return setupExchange(request, request.readBinary());
			case 7:		return verifyStart(request, request.readBinary());
			case 9:		return verifyFinish(request, request.readBinary());
			case 11:	return addPairing(request, request.readBinary(), request.readBinary(), request.fields.unpackLong());
			case 13:	return removePairing(request, request.readBinary());
			case 17:	return queryPairings(request);
			case 21:	return removeSecondary(request, request.readBinary());
			default:	return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_MESSAGE, null);
		}
	}

	private byte[] error(GoipWire.Request request, int status)
	{
		return GoipWire.response(request.type, request.sequence, status, null);
	}

	private byte[] setupStart(GoipWire.Request request, int method)
	{
		if (method != METHOD_SRP && method != METHOD_PROXIMITY)
			return error(request, GoipWire.STATUS_PAIRING_ERROR);
		if (m_product.controllerCount() >= StandInProduct.MAX_CONTROLLERS)
			return error(request, GoipWire.STATUS_PAIRING_MAX_PEERS);

		m_salt = new byte[16];
		s_random.nextBytes(m_salt);
		final SRP6VerifierGenerator verifierGenerator = new SRP6VerifierGenerator();
		verifierGenerator.init(GROUP, new SHA512Digest());
		final BigInteger verifier = verifierGenerator.generateVerifier(m_salt, USER, ascii(m_product.setupCode()));
		m_srp = new SRP6Server();
		m_srp.init(GROUP, verifier, new SHA512Digest(), s_random);
		m_B = BigIntegers.asUnsignedByteArray(MOD_LEN, m_srp.generateServerCredentials());
		m_K = null;
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packInt(2);
			GoipWire.packBinary(p, m_B);
			GoipWire.packBinary(p, m_salt);
		});
	}

	private byte[] setupVerify(GoipWire.Request request, byte[] A, byte[] clientProof)
	{
		if (m_srp == null)
			return error(request, GoipWire.STATUS_PAIRING_ERROR);
		final BigInteger S;
		try
		{
			S = m_srp.calculateSecret(new BigInteger(1, A));
		}
		catch (CryptoException e)
		{
			m_srp = null;
			return error(request, GoipWire.STATUS_PAIRING_AUTHENTICATION);
		}
		final byte[] K = sha512(BigIntegers.asUnsignedByteArray(MOD_LEN, S));
		final byte[] hN = sha512(BigIntegers.asUnsignedByteArray(GROUP.getN()));
		final byte[] hg = sha512(BigIntegers.asUnsignedByteArray(GROUP.getG()));
		for (int i = 0; i < hN.length; i++)
			hN[i] ^= hg[i];
		final byte[] expected = sha512(hN, sha512(USER), m_salt, A, m_B, K);
		if (!MessageDigest.isEqual(expected, clientProof))
		{
			m_srp = null;
			return error(request, GoipWire.STATUS_PAIRING_AUTHENTICATION);
		}
		m_K = K;
		final byte[] serverProof = sha512(A, clientProof, K);
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packInt(4);
			GoipWire.packBinary(p, serverProof);
		});
	}

	private byte[] setupExchange(GoipWire.Request request, byte[] sealed) throws IOException
	{
		if (m_K == null)
			return error(request, GoipWire.STATUS_PAIRING_ERROR);
		final byte[] key = hkdf(m_K, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info");
		final byte[] inner = aead(false, key, "PS-Msg05", sealed);
		if (inner == null)
			return error(request, GoipWire.STATUS_PAIRING_AUTHENTICATION);
		final byte[][] parts = unpackBinaries(inner, 3);
		final byte[] controllerX = hkdf(m_K, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info");
		if (!Ed25519Keys.verify(GoipWire.packBinaries(controllerX, parts[0], parts[1]), parts[2], parts[1]))
			return error(request, GoipWire.STATUS_PAIRING_AUTHENTICATION);
		m_product.addController(new String(parts[0], StandardCharsets.UTF_8), parts[1], true);

		final byte[] accessoryX = hkdf(m_K, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info");
		final byte[] id = m_product.pairingIdBytes();
		final byte[] ltpk = m_product.longTermKeys().publicKey();
		final byte[] signature = m_product.longTermKeys().sign(GoipWire.packBinaries(accessoryX, id, ltpk));
		final byte[] reply = aead(true, key, "PS-Msg06", GoipWire.packBinaries(id, ltpk, signature));
		m_srp = null;
		m_K = null;
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packInt(6);
			GoipWire.packBinary(p, reply);
		});
	}

	private byte[] verifyStart(GoipWire.Request request, byte[] controllerEphemeral)
	{
		m_ownEphemeralPrivate = new byte[32];
		s_random.nextBytes(m_ownEphemeralPrivate);
		m_ownEphemeralPublic = new byte[32];
		X25519.scalarMultBase(m_ownEphemeralPrivate, 0, m_ownEphemeralPublic, 0);
		m_peerEphemeral = controllerEphemeral;
		m_shared = new byte[32];
		X25519.scalarMult(m_ownEphemeralPrivate, 0, controllerEphemeral, 0, m_shared, 0);
		m_verifyKey = hkdf(m_shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info");

		final byte[] id = m_product.pairingIdBytes();
		final byte[] signature = m_product.longTermKeys().sign(GoipWire.packBinaries(m_ownEphemeralPublic, id, controllerEphemeral));
		final byte[] sealed = aead(true, m_verifyKey, "PV-Msg02", GoipWire.packBinaries(id, signature));
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packInt(8);
			GoipWire.packBinary(p, m_ownEphemeralPublic);
			GoipWire.packBinary(p, sealed);
		});
	}

	private byte[] verifyFinish(GoipWire.Request request, byte[] sealed) throws IOException
	{
		if (m_verifyKey == null)
			return error(request, GoipWire.STATUS_PAIRING_ERROR);
		final byte[] inner = aead(false, m_verifyKey, "PV-Msg03", sealed);
		if (inner == null)
			return error(request, GoipWire.STATUS_PAIRING_AUTHENTICATION);
		final byte[][] parts = unpackBinaries(inner, 2);
		final String controllerId = new String(parts[0], StandardCharsets.UTF_8);
		final byte[] ltpk = m_product.controllerKey(controllerId);
		if (ltpk == null || !Ed25519Keys.verify(GoipWire.packBinaries(m_peerEphemeral, parts[0], m_ownEphemeralPublic), parts[1], ltpk))
			return error(request, GoipWire.STATUS_PAIRING_AUTHENTICATION);
		m_sessionSecret = m_shared;
		m_controllerId = controllerId;
		m_verifyKey = null;
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p -> p.packInt(10));
	}

	private boolean isAdminSession()
	{
		return m_controllerId != null && m_product.isAdmin(m_controllerId);
	}

	private byte[] addPairing(GoipWire.Request request, byte[] id, byte[] key, long permissions)
	{
		if (!isAdminSession())
			return error(request, GoipWire.STATUS_ACCESS_DENIED);
		if (m_product.controllerCount() >= StandInProduct.MAX_CONTROLLERS)
			return error(request, GoipWire.STATUS_PAIRING_MAX_PEERS);
		m_product.addController(new String(id, StandardCharsets.UTF_8), key, permissions != 0);
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p -> p.packInt(12));
	}

	private byte[] removePairing(GoipWire.Request request, byte[] id)
	{
		if (m_controllerId == null)
			return error(request, GoipWire.STATUS_ACCESS_DENIED);
		final String removed = new String(id, StandardCharsets.UTF_8);
		if (!removed.equals(m_controllerId) && !isAdminSession())
			return error(request, GoipWire.STATUS_ACCESS_DENIED);
		m_product.removeController(removed);
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p -> p.packInt(14));
	}

	/**
	 * Unpairs a secondary switch: drops the entry with this key from the product's secondary list
	 * (key 9) and master info (key 1).
	 */
	private byte[] removeSecondary(GoipWire.Request request, byte[] id) throws IOException
	{
		if (m_controllerId == null)
			return error(request, GoipWire.STATUS_ACCESS_DENIED);
		final String key = new String(id, StandardCharsets.UTF_8);
		ProductCatalog.removeSecondary(m_product.database(), key);
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p -> p.packInt(22));
	}

	private byte[] queryPairings(GoipWire.Request request)
	{
		if (m_controllerId == null)
			return error(request, GoipWire.STATUS_ACCESS_DENIED);
		final Map<String, byte[]> controllers = m_product.controllers();
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packInt(18);
			p.packArrayHeader(controllers.size());
			for (Map.Entry<String, byte[]> e : controllers.entrySet())
			{
				p.packMapHeader(5);
				p.packInt(2);
				GoipWire.packBinary(p, e.getKey().getBytes(StandardCharsets.UTF_8));
				// Peer type 1: the app's own controllers; 2: a foreign (HAP) pairing.
				p.packInt(3);
				p.packInt(m_product.isForeign(e.getKey()) ? 2 : 1);
				p.packInt(5);
				GoipWire.packBinary(p, e.getValue());
				p.packInt(6);
				p.packInt(e.getValue().length);
				p.packInt(7);
				GoipWire.packBinary(p, m_product.pairingIdBytes());
			}
		});
	}
}
