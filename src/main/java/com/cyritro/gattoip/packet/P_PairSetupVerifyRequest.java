/*
 * Builds the pairing-setup verify request, which sends the controller's public key and proof, and
 * parses the device's reply. The proof in the reply goes straight to P_GoIPPairManager during
 * parsing, so reading the response also checks that proof and derives the setup session key. The
 * response therefore needs its pair manager before parsing runs, which is why its constructor
 * assigns the manager before calling initParser.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPPairManager;

import org.msgpack.core.MessageUnpacker;

public final class P_PairSetupVerifyRequest extends GoIPRequest implements P_IPairingRequest
{
    private final byte[] m_pubKey, m_proofC;

    public P_PairSetupVerifyRequest(byte[] pubKey, byte[] proofC)
    {
        m_pubKey = pubKey;
        m_proofC = proofC;
    }

    @Override
    public final RequestType getType()
    {
        return RequestType.PAIR_SETUP_VERIFY;
    }

    @Override
    public final byte[] buildPacket(GoIPDevice device)
    {
        P_RequestPacker builder = new P_RequestPacker();

        builder.write(TYPE_PAIRING_REQUEST);
        builder.write(getSequence());
        builder.write(multiPart);

        builder.write(PAIRING_TYPE_SETUP_VERIFY_REQUEST);

        // The key goes first and the proof second, each as a MessagePack binary item with its own
        // length header.
        builder.write(m_pubKey);
        builder.write(m_proofC);

        return builder.toByteArray();
    }

    public static final class P_PairSetupVerifyResponse extends GoIPResponse
    {
        private long m_pairingType;
        private byte[] m_proof, m_authTag, m_cert, m_sig;
        private P_GoIPPairManager m_pairMgr;

        P_PairSetupVerifyResponse(P_GoIPPairManager pair, byte[] packetBytes)
        {
            // m_pairMgr must be assigned before initParser() because parseResponse calls into it.
            // The responses that need no manager pass true here and never call initParser.
            super(packetBytes, false);
            m_pairMgr = pair;
            initParser();
        }

        public final long getPairingType()
        {
            return m_pairingType;
        }

        public final byte[] getProof()
        {
            return m_proof;
        }

        public final byte[] getAuthTag()
        {
            return m_authTag;
        }

        public final byte[] getCertificate()
        {
            return m_cert;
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
                m_proof = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(m_proof);
                // If the pair manager throws while checking the proof, the catch handles it like a
                // malformed packet and marks the response with parseException.
                m_pairMgr.verifyProofAndGeneratePairSetupSessionKey(m_proof);
            }
            catch (Exception e)
            {
                parseException();
                m_logger.e("PairSetupVerify", "Pair Setup Verify response failed to parse! Message: %s", e.getMessage());
            }
        }
    }

    public interface P_PairSetupVerifyListener extends ResponseListener<P_PairSetupVerifyResponse> {}
}
