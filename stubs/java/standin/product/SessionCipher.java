/* Stand-in product (simulated device), start: the encrypted session of one connection after pair-verify. Each frame is [length u16 LE][ChaCha20-Poly1305 ciphertext][16-byte tag] with at most 1024 plain bytes, the length as additional data, a 12-byte nonce of 4 zero bytes and a 64-bit little-endian counter (one counter per direction); both directions use HKDF-SHA-512(shared secret) as key. */
package standin.product;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class SessionCipher
{
	public static final int MAX_FRAME = 1024;
	private static final int TAG = 16;

	private final byte[] m_key = new byte[32];
	private long m_txCounter = 0;
	private long m_rxCounter = 0;
	private byte[] m_rxBuffer = new byte[0];

	public SessionCipher(byte[] sharedSecret)
	{
		final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
		hkdf.init(new HKDFParameters(sharedSecret, new byte[0], new byte[0]));
		hkdf.generateBytes(m_key, 0, m_key.length);
	}

	private static byte[] nonce(long counter)
	{
		final byte[] nonce = new byte[12];
		for (int i = 0; i < 8; i++)
			nonce[4 + i] = (byte) (counter >>> (8 * i));
		return nonce;
	}

	private byte[] crypt(boolean encrypt, long counter, byte[] aad, byte[] in, int off, int len)
	{
		try
		{
			final ChaCha20Poly1305 aead = new ChaCha20Poly1305();
			aead.init(encrypt, new AEADParameters(new KeyParameter(m_key), TAG * 8, nonce(counter), aad));
			final byte[] out = new byte[aead.getOutputSize(len)];
			final int n = aead.processBytes(in, off, len, out, 0);
			aead.doFinal(out, n);
			return out;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The packet as frames.
	 */
	public synchronized byte[] seal(byte[] packet)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < packet.length; off += MAX_FRAME)
		{
			final int len = Math.min(MAX_FRAME, packet.length - off);
			final byte[] lenBytes = { (byte) len, (byte) (len >> 8) };
			out.write(lenBytes, 0, 2);
			final byte[] sealed = crypt(true, m_txCounter++, lenBytes, packet, off, len);
			out.write(sealed, 0, sealed.length);
		}
		return out.toByteArray();
	}

	/**
	 * The plain bytes of the whole frames received so far; a partial frame waits for the rest.
	 * Throws when a frame does not open.
	 */
	public synchronized byte[] open(byte[] data)
	{
		final byte[] buffer = new byte[m_rxBuffer.length + data.length];
		System.arraycopy(m_rxBuffer, 0, buffer, 0, m_rxBuffer.length);
		System.arraycopy(data, 0, buffer, m_rxBuffer.length, data.length);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int off = 0;
		while (buffer.length - off >= 2)
		{
			final int len = (buffer[off] & 0xFF) | ((buffer[off + 1] & 0xFF) << 8);
			if (len > MAX_FRAME)
				throw new IllegalStateException("Bad frame length " + len);
			if (buffer.length - off < 2 + len + TAG)
				break;
			final byte[] plain = crypt(false, m_rxCounter++, Arrays.copyOfRange(buffer, off, off + 2), buffer, off + 2, len + TAG);
			if (plain == null)
				throw new IllegalStateException("Frame did not open");
			out.write(plain, 0, plain.length);
			off += 2 + len + TAG;
		}
		m_rxBuffer = Arrays.copyOfRange(buffer, off, buffer.length);
		return out.toByteArray();
	}
}
