/*
 * Builds the first pairing-setup request, which carries the chosen pairing method, and parses the
 * device's reply into a pairing type, a public key and a salt. buildPacket writes its fields
 * through a P_RequestPacker in a fixed order: packet type, sequence, multiPart, pairing subtype,
 * then the method byte. The nested response reads its fields back in positional order from the
 * MessagePack stream, so the order on each side must match what the device sends and expects.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPUtils;

import org.msgpack.core.MessageUnpacker;

public final class P_PairSetupStartRequest extends GoIPRequest implements P_IPairingRequest
{
    private final byte m_pairingMethod;

    public P_PairSetupStartRequest(byte pairingMethod)
    {
        m_pairingMethod = pairingMethod;
    }

    @Override
    public final RequestType getType()
    {
        return RequestType.PAIR_SETUP_START;
    }

    @Override
    public final byte[] buildPacket(GoIPDevice device)
    {
        P_RequestPacker builder = new P_RequestPacker();

        builder.write(TYPE_PAIRING_REQUEST);
        builder.write(getSequence());
        builder.write(multiPart);

        // Each pairing request shown writes the same three leading fields and differs from the
        // others only from this subtype onward.
        builder.write(PAIRING_TYPE_SETUP_START_REQUEST);

        builder.write(m_pairingMethod);

        return builder.toByteArray();
    }

    public static final class P_PairSetupStartResponse extends GoIPResponse
    {
        private long m_pairingType;
        private byte[] m_pubKey, m_salt;
        P_PairSetupStartResponse(byte[] packetBytes)
        {
            super(packetBytes, true);
        }

        public final long getPairingType()
        {
            return m_pairingType;
        }

        public final byte[] getPublicKey()
        {
            return m_pubKey;
        }

        public final byte[] getSalt()
        {
            return m_salt;
        }

        @Override
        protected final void parseResponse(MessageUnpacker unpacker)
        {
            try
            {
                // Fields are positional: a long, then two binary items, each read as a length
                // header followed by exactly that many payload bytes. Any failed read, including a
                // truncated payload, lands in the catch, which marks the response with
                // parseException and logs the raw bytes. Fields not reached before the failure
                // stay null or zero.
                m_pairingType = unpacker.unpackLong();
                m_pubKey = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(m_pubKey);
                m_salt = new byte[unpacker.unpackBinaryHeader()];
                unpacker.readPayload(m_salt);
            }
            catch (Exception e)
            {
                parseException();
                m_logger.e("PairSetupStart", String.format("Pair Setup Start response failed to parse! Message: %s \nRaw data: %s", e.getMessage(), P_GoIPUtils.toLogString(getRawBytes())));
            }
        }
    }

    public interface P_PairSetupStartListener extends ResponseListener<P_PairSetupStartResponse> {}
}
