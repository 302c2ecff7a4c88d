/*
 * Builds the first pair-verify request, which sends the controller's session public key, and
 * parses the device's reply, which holds the accessory's session public key and an encrypted
 * block. Parsing decrypts that block with P_GoIPPairManager using the accessory's key and unpacks
 * the accessory pairing identifier and signature from it. It then asks the manager to check that
 * signature over the identifier and key. A failed check marks the response with
 * PAIRING_AUTHENTICATION, while any exception during parsing marks it with parseException instead.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPPairManager;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public final class P_PairVerifyStartRequest extends GoIPRequest implements P_IPairingRequest
{
    private final byte[] m_pubKey;

    public P_PairVerifyStartRequest(byte[] pubKey)
    {
        m_pubKey = pubKey;
    }

    @Override
    public final RequestType getType()
    {
        return RequestType.PAIR_VERIFY_START;
    }

    @Override
    public final byte[] buildPacket(GoIPDevice device)
    {
        P_RequestPacker builder = new P_RequestPacker();

        builder.write(TYPE_PAIRING_REQUEST);
        builder.write(getSequence());
        builder.write(multiPart);
        builder.write(PAIRING_TYPE_VERIFY_START_REQUEST);

        builder.write(m_pubKey);

        return builder.toByteArray();
    }

    public static final class P_PairVerifyStartResponse extends GoIPResponse
    {
        private long m_pairingType;
        private byte[] m_accessoryPubKey_session, m_sig, m_accessoryPairId;
        private P_GoIPPairManager m_pairMgr;

        P_PairVerifyStartResponse(P_GoIPPairManager pair, byte[] packetBytes)
        {
            // Parsing starts only after m_pairMgr is set, because the decryption and the signature
            // check in parseResponse both depend on it.
            super(packetBytes, false);
            m_pairMgr = pair;
            initParser();
        }

        public final long getPairingType()
        {
            return m_pairingType;
        }

        public final byte[] getPublicKey()
        {
            return m_accessoryPubKey_session;
        }

        public final byte[] getPairingId()
        {
            return m_accessoryPairId;
        }

        public final byte[] getSignature()
        {
            return m_sig;
        }

        @Override
        protected final void parseResponse(MessageUnpacker unpacker)
        {
            try
            {
                m_pairingType = unpacker.unpackLong();
                m_accessoryPubKey_session = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(m_accessoryPubKey_session);
                byte[] encryptedData = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(encryptedData);
                // The decrypted bytes form a second MessagePack stream with no header, holding the
                // identifier and then the signature as binary items. The parameter is rebound to a
                // fresh unpacker over them, and nothing further is read from the outer packet.
                byte[] data = m_pairMgr.decryptVerifyStartEData(m_accessoryPubKey_session, encryptedData);
                unpacker = MessagePack.newDefaultUnpacker(data);
                m_accessoryPairId = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(m_accessoryPairId);
                m_sig = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(m_sig);
                // A false result is treated as an authentication failure, not a parse error, and
                // the fields already read stay set.
                if (!m_pairMgr.verifyPairVerifySignature(m_accessoryPairId, m_accessoryPubKey_session, m_sig))
                {
                    m_logger.e("PairVerifyStart", "Signature failed validation in response!");
                    fail(GoIPPacket.Error.PAIRING_AUTHENTICATION);
                }
            }
            catch (Exception e)
            {
                parseException();
                m_logger.e("PairVerifyStart", String.format("Pair verify start response parse failed! Message: %s", e.getMessage()));
            }
        }
    }

    public interface P_PairVerifyStartListener extends ResponseListener<P_PairVerifyStartResponse> {}
}
