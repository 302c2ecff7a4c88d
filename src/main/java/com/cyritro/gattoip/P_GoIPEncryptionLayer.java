/*
 * Frames the byte stream of a transport and seals it with an AEAD cipher once a shared secret is
 * known, and passes bytes through unchanged before that. Outgoing data is cut into pieces of at
 * most 1024 bytes, and each piece is sent as a 2-byte length in reversed byte order, then the
 * ciphertext and a 16-byte tag. Incoming bytes collect in a receive buffer until a whole frame is
 * present; each frame is opened with the next receive counter as nonce and handed to the listener.
 * The send and receive counters start at zero and are cleared with the keys when the transport
 * disconnects.
 */
package com.cyritro.gattoip;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.PA_GoIPTransport.TransportListener;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

import java.util.Arrays;

final class P_GoIPEncryptionLayer
{
    /**
     * Work buffer for ciphertext plus tag; frames from processReceivedData are capped at
     * MAX_TX_SIZE, so at most 1024 + 16 = 1040 of its bytes are used.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * Largest plaintext per frame, and also the largest length prefix processReceivedData accepts.
     */
    private static final int MAX_TX_SIZE = 1024;
    private static final int POLY1305_TAG_LEN = 16;


    private byte[] m_decryptionKey;
    private byte[] m_encryptionKey;

    /**
     * Counters used as 8-byte nonces; each frame advances its side by one, so frames must be
     * opened in the order they were sealed.
     */
    private long m_tx_nonce = 0L;
    private long m_rx_nonce = 0L;

    private final PA_GoIPTransport m_transport;

    /**
     * Reused for every frame and zeroed on disconnect.
     */
    private final byte[] m_buffer = new byte[BLOCK_SIZE];

    /**
     * Keeps received bytes that do not yet form a whole frame from one processReceivedData call to
     * the next.
     */
    private P_ByteBuffer m_rxBuffer = new P_ByteBuffer();

    public P_GoIPEncryptionLayer(PA_GoIPTransport transport)
    {
        m_transport = transport;
    }


    /**
     * Walks back-to-back frames of length, ciphertext and tag, opening each with the current
     * receive counter and appending its plaintext. Example: a 4-byte payload arrives as 2 + 4 + 16
     * = 22 bytes, so the next frame starts at offset 22. It expects input made only of whole
     * frames; processReceivedData passes it exactly one.
     */
    private byte[] decrypt_multiBlock(byte[] encryptedData)
    {
        P_ByteBuffer buf = new P_ByteBuffer(encryptedData.length);

        int remaining = encryptedData.length;
        int readOffset = 0;

        while (remaining > 0)
        {
            // size + tag isn't included in the block size
            // read the first 2 bytes to get the block len
            byte[] sizeDataRaw = MathUtils.subArray(encryptedData, readOffset, readOffset + 2);
            // The reversed copy yields the length, while the raw prefix is passed untouched to the
            // open call, matching the bytes as they were sent.
            byte[] sizeData = sizeDataRaw.clone();
            MathUtils.reverse(sizeData);
            int dataLen = MathUtils.toShort(sizeData);

            // account for tag
            int block_len = 2 + dataLen + POLY1305_TAG_LEN;

            byte[] nonce = MathUtils.longToBytes(m_rx_nonce);
            MathUtils.reverse(nonce);

            // copy the encrypted data and tag into the work buffer
                // the 2 size bytes are not part of the sealed data
            MathUtils.copyIntoAt(m_buffer, encryptedData, block_len - 2, 0, readOffset + 2);
            // Only the first block_len - 2 bytes of m_buffer belong to this frame; a longer
            // earlier frame may leave bytes after them.
            byte[] decData = P_GoIPPairUtils.aeadChacha20Poly1305Open(m_decryptionKey, m_buffer, block_len - 2, nonce, sizeDataRaw);
            decData = MathUtils.subArray(decData, 0, dataLen);
            buf.append(decData);

            m_rx_nonce++;
            readOffset += block_len;
            remaining -= block_len;
        }

        return buf.bytes();
    }


    /**
     * Before pairing this returns data as-is; empty input returns an empty array without using a
     * nonce.
     */
    private byte[] encrypt(byte[] data)
    {
        if (m_encryptionKey == null || m_encryptionKey.length == 0)
        {
            return data;
        }

        if (data == null || data.length == 0)
        {
            return new byte[] {};
        }

        byte[] nonce = MathUtils.longToBytes(m_tx_nonce);
        MathUtils.reverse(nonce);

        // The counter value read above belongs to this frame; advancing it here gives the next
        // frame a fresh one.
        m_tx_nonce++;

        int lenInt = data.length;
        // encryptSend never passes more than MAX_TX_SIZE bytes, which fits in a short.
        short len = (short) lenInt;
        byte[] lenData = MathUtils.shortToBytes(len);
        MathUtils.reverse(lenData);

        byte[] encData = P_GoIPPairUtils.aeadEncrypt(m_encryptionKey, data, nonce, lenData);

        // Frame layout: the two length bytes followed by the sealed output, which includes the
        // tag.
        byte[] unified = new byte[lenData.length + encData.length];

        MathUtils.copyInto(unified, lenData, lenData.length);
        MathUtils.copyIntoAt(unified, encData, encData.length, lenData.length, 0);

        return unified;
    }


    private boolean isEncrypted()
    {
        return m_encryptionKey != null && m_encryptionKey.length > 0;
    }


    private GoIPLogger log()
    {
        return m_transport.getManager().getLogger();
    }


    /**
     * Passes data through unchanged while no receive key has been derived.
     */
    public final byte[] decrypt(byte[] data)
    {
        if (m_decryptionKey == null || m_decryptionKey.length == 0)
        {
            return data;
        }

        return decrypt_multiBlock(data);
    }

    /**
     * Example: 2500 bytes become pieces of 1024, 1024 and 452, sealed in order as three frames and
     * joined; with no key each piece is copied unchanged, so the result equals the input.
     */
    public final byte[] encryptSend(byte[] data)
    {
        // check if the data still needs to be chunk'd
        P_ByteBuffer newData = new P_ByteBuffer();
        if (data.length > MAX_TX_SIZE)
        {
            byte[] cache = data.clone();

            while (cache.length > MAX_TX_SIZE)
            {
                byte[] send = Arrays.copyOfRange(cache, 0, MAX_TX_SIZE);
                byte[] encSend = encrypt(send);
                newData.append(encSend);

                cache = Arrays.copyOfRange(cache, MAX_TX_SIZE, cache.length);
            }

            if (cache.length > 0)
            {
                byte[] send = cache;
                byte[] encSend = encrypt(send);
                newData.append(encSend);
            }
        }
        else
        {
            byte[] encSend = encrypt(data);
            newData.append(encSend);
        }

        return newData.bytesAndClear();
    }


    /**
     * Derives a 32-byte send key and a 32-byte receive key from the shared secret with HKDF over
     * SHA-512, with an empty salt and empty info. After that, encrypt, decrypt and
     * processReceivedData take the sealed path. A null secret disconnects the transport and leaves
     * the keys unset.
     */
    public final void onPairingComplete(byte[] sharedKey)
    {
        if (sharedKey == null)
        {
            log().e("GoIPEncryptionLayer", "Received null secret! Disconnecting.");
            m_transport.disconnect();
        }
        else
        {
            byte[] encKey = new byte[32];
            SHA512Digest digest = new SHA512Digest();
            HKDFBytesGenerator gen = new HKDFBytesGenerator(digest);

            byte[] inputKeyMaterial = sharedKey;
            byte[] ctx = {};
            byte[] salt = {};

            HKDFParameters params = new HKDFParameters(inputKeyMaterial, salt, ctx);

            gen.init(params);
            gen.generateBytes(encKey, 0, 32);

            m_encryptionKey = encKey;


            byte[] decKey = new byte[32];
            HKDFBytesGenerator genDecKey = new HKDFBytesGenerator(new SHA512Digest());

            byte[] decInputKeyMaterial = sharedKey;
            byte[] decCtx = {};
            byte[] decSalt = {};

            HKDFParameters decParams = new HKDFParameters(decInputKeyMaterial, decSalt, decCtx);

            genDecKey.init(decParams);
            genDecKey.generateBytes(decKey, 0, 32);

            m_decryptionKey = decKey;
        }
    }


    /**
     * Clears keys, counters and buffered bytes, so the next connection starts unencrypted with
     * both counters at zero.
     */
    public final void onTransportDisconnected()
    {
        // reset nonces
        m_encryptionKey = null;
        m_decryptionKey = null;
        m_tx_nonce = 0;
        m_rx_nonce = 0;
        m_rxBuffer.clear();

        Arrays.fill(m_buffer, (byte) 0x0);
    }


    /**
     * Before pairing, each chunk goes straight to the callback. After pairing, chunks are appended
     * to the receive buffer, and each complete frame is split off, opened and delivered in turn;
     * the result tells the transport whether it must read more. With a null callback, frames are
     * still consumed and only DONE_READING or CONTINUE_READING comes back.
     */
    TransportListener.ReceiveResult processReceivedData(byte[] encData, TransportListener callback)
    {
        if (!isEncrypted())
        {
            TransportListener.ReceiveResult result = TransportListener.ReceiveResult.DONE_READING;
            if (callback != null)
            {
                result = callback.onTransportReceivedData(encData);

                log().w("GoIPReceive", "Got unencrypted packet with a result of " + result.name());
            }

            return result;
        }

        // add this data to the buffer
        m_rxBuffer.append(encData);

        TransportListener.ReceiveResult result = TransportListener.ReceiveResult.DONE_READING;

        // read into loop
        while (m_rxBuffer.length() > 0)
        {
            int buffLength = m_rxBuffer.length();

            // One byte cannot hold the 2-byte length, so wait for more data.
            if (buffLength == 1)
            {
                log().e("EncryptionLayer", "Buffer length is 1, reading more...");
                result = TransportListener.ReceiveResult.CONTINUE_READING;
                break;
            }

            byte[] dataSize = m_rxBuffer.subData(0, 2);
            MathUtils.reverse(dataSize);

            byte[] data = m_rxBuffer.bytes();
            int intSize = MathUtils.toShort(dataSize);
            // A bad length stops this pass and leaves the buffer as it is.
            if (intSize < 0 || intSize > MAX_TX_SIZE)
            {
                log().e("GoipEncryptionLayer", "Received a packet with an incorrect size! Size: " + intSize);
                GoIPManager.get().postError(GoIPError.BAD_PACKET_SIZE, "Invalid size: " + intSize);
                result = TransportListener.ReceiveResult.DONE_READING;
                break;
            }


            // account for the size bytes and tag
            intSize += 2;
            intSize += POLY1305_TAG_LEN;

            // Example: a prefix of 100 needs 2 + 100 + 16 = 118 buffered bytes before the frame
            // can be opened.
            if (buffLength < intSize)
            {
                log().e("EncryptionLayer", "Buffer length is less the complete Data size, reading more...");
                result = TransportListener.ReceiveResult.CONTINUE_READING;
                break;
            }

            // split the current packet off the buffer
            if (buffLength > intSize)
            {
                // Bytes after this frame stay buffered for the next pass of the loop.
                data = m_rxBuffer.subData(0, intSize);
                int newLen = buffLength - intSize;
                m_rxBuffer.setToSubData(intSize, newLen);
            }
            else
            {
                m_rxBuffer.clear();
            }

            byte[] decData = decrypt(data);

            // Drops one byte at a time from the front while the next two bytes read as a zero
            // length; it stops at a non-zero length or when one byte is left.
            while (m_rxBuffer.length() > 0)
            {
                if (m_rxBuffer.length() > 1)
                {
                    byte[] nextSize = m_rxBuffer.subData(0, 2);
                    MathUtils.reverse(nextSize);

                    if (MathUtils.toShort(nextSize) != 0)
                    {
                        break;
                    }
                    else
                    {
                        log().e("EncryptionLayer", "Dropping 0 from start of receive buffer.");
                        m_rxBuffer.setToSubData(1, m_rxBuffer.length() - 1);
                    }
                }
                else
                {
                    log().e("EncryptionLayer", "Couldn't determine size! Buffer value now: " + Arrays.toString(m_rxBuffer.bytes()));
                    break;
                }
            }

            if (callback != null)
            {
                // Only the last callback result is kept and returned.
                result = callback.onTransportReceivedData(decData);
            }
        }

        return result;
    }

}
