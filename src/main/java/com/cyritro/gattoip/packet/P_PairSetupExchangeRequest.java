package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPPairManager;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

/**
 * Pair-setup exchange request. It sends this side's pairing ID, public key and signature in
 * encrypted form, and its response checks the accessory's reply.
 */
public final class P_PairSetupExchangeRequest extends GoIPRequest implements P_IPairingRequest
{
	public P_PairSetupExchangeRequest(byte[] pairingId, byte[] pairPubKey, byte[] pairingSig, P_GoIPPairManager pairMgr)
	{
		super();
		m_pairingId = pairingId;
		m_pairPubKey = pairPubKey;
		m_pairingSignature = pairingSig;
		m_pairMgr = pairMgr;
	}

	@Override
	public final byte[] buildPacket(GoIPDevice device)
	{
		// Get a byte array of the encrypted info to be packaged into the actual message to be sent
		byte[] encrypted = getEncryptedInfo();

		// Set up a RequestPacker to pack the message into msgpack format for sending
		P_RequestPacker pack = new P_RequestPacker();
		pack.write(TYPE_PAIRING_REQUEST);
		// Each build takes a new value from getNextSequence().
		pack.write(GoIPPacket.getNextSequence());
		pack.write(multiPart);
		pack.write(PAIRING_TYPE_SETUP_EXCHANGE_REQUEST);
		pack.write(encrypted);
		return pack.toByteArray();
	}

	private byte[] getEncryptedInfo()
	{
		// Set up a PairingPacker to pack the 3 byte arrays (pairing ID, pairing public key, and pairing signature)
		P_PairingPacker pack = new P_PairingPacker();
		// The response parser reads the ID, public key and signature in this same order from the
		// decrypted payload.
		pack.write(m_pairingId);
		pack.write(m_pairPubKey);
		pack.write(m_pairingSignature);

		// Return the byte array of the encrypted info
		return m_pairMgr.encryptXYZForSetupExchange(pack.toByteArray());
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.PAIR_SETUP_EXCHANGE;
	}

	private final byte[] m_pairingId;
	private final byte[] m_pairPubKey;
	private final byte[] m_pairingSignature;
	private final P_GoIPPairManager m_pairMgr;

	public static final class P_PairSetupExchangeResponse extends GoIPResponse
	{
		P_PairSetupExchangeResponse(P_GoIPPairManager pairMgr, byte[] data)
		{
			super(data, false);
			m_pairMgr = pairMgr;
			initParser();
		}

		@Override
		protected final void parseResponse(MessageUnpacker unpack)
		{
			// Parse the contents from the response
			try {

				// Save the pairing type
				m_pairingType = unpack.unpackLong();

				// Unpack the binary packed data
				int size = unpack.unpackBinaryHeader();
				byte[] enc = new byte[size];
				unpack.readPayload(enc);

				// Decrypt the data
				byte[] dec = m_pairMgr.decryptExchangeEData(enc);

				// Put the now decrypted data into a MessageUnpacker
				MessageUnpacker payload = MessagePack.newDefaultUnpacker(dec);

				// Unpack the pairing ID
				size = payload.unpackBinaryHeader();
				m_pairingId = new byte[size];
				payload.readPayload(m_pairingId);

				// Unpack the public key
				size = payload.unpackBinaryHeader();
				m_pairPubKey = new byte[size];
				payload.readPayload(m_pairPubKey);

				// Unpack the pairing signature
				size = payload.unpackBinaryHeader();
				m_pairSignature = new byte[size];
				payload.readPayload(m_pairSignature);

				// Make sure signature verifies
				boolean verify = m_pairMgr.verifyAccessorySignature(m_pairingId, m_pairPubKey, m_pairSignature);
				if (!verify) {
					m_logger.e("PairSetupExchange", "Signature failed validation in response!");
					fail(GoIPPacket.Error.PAIRING_AUTHENTICATION);
					return;
				}

				// Store the accessory data
				m_pairMgr.storeAccessoryPairingIdAndPubKey(m_pairingId, m_pairPubKey);

			} catch (Exception e) {
				parseException();
				m_logger.e("PairSetupExchange", "Pair setup exchange response parse failed! Message: %s", e.getMessage());
			}
		}

		private final P_GoIPPairManager m_pairMgr;
		/**
		 * Null until parsed. A parse that stops early leaves the later fields null, and the
		 * pairing type stays 0 if it was not read.
		 */
		private byte[] m_pairingId;
		private byte[] m_pairPubKey;
		private byte[] m_pairSignature;
		private long m_pairingType;

		public final byte[] getPairPublicKey()
		{
			return m_pairPubKey;
		}

		public final byte[] getPairSignature()
		{
			return m_pairSignature;
		}

		public final byte[] getPairingId()
		{
			return m_pairingId;
		}

		public final long getPairingType()
		{
			return m_pairingType;
		}
	}

	public interface P_PairSetupExchangeListener extends ResponseListener<P_PairSetupExchangeResponse>
	{
	}
}
