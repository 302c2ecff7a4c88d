/*
 * Builds the final pair-verify request, in which the accessory pairing identifier and signature
 * travel encrypted, and parses the device's short reply, which carries only a pairing type. The
 * identifier and signature are packed with a P_PairingPacker into bare MessagePack bytes and
 * encrypted by P_GoIPPairManager. The ciphertext is then written as one binary field after the
 * usual pairing header.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPPairManager;

import org.msgpack.core.MessageUnpacker;

public final class P_PairVerifyFinishRequest extends GoIPRequest implements P_IPairingRequest
{
    private final byte[] m_pairing_identifier, m_pairing_signature;
    private final P_GoIPPairManager m_pairMgr;

    public P_PairVerifyFinishRequest(byte[] accessoryPairId, byte[] sig, P_GoIPPairManager pairMgr)
    {
        m_pairing_identifier = accessoryPairId;
        m_pairing_signature = sig;
        m_pairMgr = pairMgr;
    }

    @Override
    public final RequestType getType()
    {
        return RequestType.PAIR_VERIFY_FINISH;
    }

    @Override
    public final byte[] buildPacket(GoIPDevice device)
    {
        P_RequestPacker builder = new P_RequestPacker();
        builder.write(TYPE_PAIRING_REQUEST);
        builder.write(getSequence());
        builder.write(multiPart);
        builder.write(PAIRING_TYPE_VERIFY_FINISH_REQUEST);
        // A separate packer is needed here because P_RequestPacker would prepend its signature and
        // size header, and only the inner fields should be encrypted.
        P_PairingPacker pairingPacker = new P_PairingPacker();
        pairingPacker.write(m_pairing_identifier);
        pairingPacker.write(m_pairing_signature);
        byte[] data = pairingPacker.toByteArray();
        byte[] encryptedData = null;
        try
        {
            encryptedData = m_pairMgr.encryptVerifyFinishEData(data);
        }
        catch (Exception e)
        {
            // If encryption throws, the device is told through pairVerifyFinishFail and a
            // zero-length array is returned in place of a packet, so the caller gets no bytes
            // rather than a half-built packet.
            device.pairVerifyFinishFail(m_pairing_identifier, m_pairing_signature); // Failed to encrypt
            e.printStackTrace();
            return new byte[0];
        }
        builder.write(encryptedData);
        return builder.toByteArray();
    }

    public static final class P_PairVerifyFinishResponse extends GoIPResponse
    {
        private long m_pairingType;

        P_PairVerifyFinishResponse(byte[] packetBytes)
        {
            super(packetBytes, true);
        }

        public final long getPairingType()
        {
            return m_pairingType;
        }

        @Override
        protected final void parseResponse(MessageUnpacker unpacker)
        {
            try
            {
                // Only the pairing type is read, and any further bytes in the reply are ignored.
                m_pairingType = unpacker.unpackLong();
            }
            catch (Exception e)
            {
                parseException();
                m_logger.e("PairVerifyFinish", "Pair verify finish response parse failed! Message: %s", e.getMessage());
            }
        }
    }

    public interface P_PairVerifyFinishListener extends ResponseListener<P_PairVerifyFinishResponse> {}
}
