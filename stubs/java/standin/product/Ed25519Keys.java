/* Stand-in product (simulated device), start: a product's Ed25519 long-term key pair. */
package standin.product;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.security.SecureRandom;

public final class Ed25519Keys
{
	private final Ed25519PrivateKeyParameters m_private;
	private final byte[] m_public;

	public Ed25519Keys()
	{
		m_private = new Ed25519PrivateKeyParameters(new SecureRandom());
		m_public = m_private.generatePublicKey().getEncoded();
	}

	public byte[] publicKey()
	{
		return m_public.clone();
	}

	public byte[] sign(byte[] message)
	{
		final Ed25519Signer signer = new Ed25519Signer();
		signer.init(true, m_private);
		signer.update(message, 0, message.length);
		return signer.generateSignature();
	}

	public static boolean verify(byte[] message, byte[] signature, byte[] publicKey)
	{
		try
		{
			final Ed25519Signer verifier = new Ed25519Signer();
			verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
			verifier.update(message, 0, message.length);
			return verifier.verifySignature(signature);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
