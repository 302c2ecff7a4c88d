package app.conduit.message;

import app.bytes.ByteUtil;
import app.conduit.Endpoint;
import app.conduit.ServerIndexPair;
import app.crypto.PublicKey2;

import java.net.DatagramPacket;

/**
 * Datagram envelope sent to a relay node or directory: type byte, server/client index pair
 * (2 bytes), the sender's 32-byte public key, then the payload bytes (the sealed body, or a plain
 * lookup request).
 */
public final class ConduitMessenger {

    /**
     * Byte length of the envelope in front of the payload.
     */
    public static final int HEADER_LENGTH = 35;

    public enum MessageType {
        REQ_UNDEFINED(0),
        REQ_NODE_LOOKUP(1),
        RSP_NODE_LOOKUP(2),
        REQ_CONTROLLER_CONDUIT_CONNECT(3),
        REQ_ACCESSORY_CONDUIT_CONNECT(4),
        RSP_CONDUIT_STATUS(5),
        REQ_CONDUIT_DATA(8);

        private final byte code;

        MessageType(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static MessageType fromCode(int code) {
            for (MessageType type : values()) {
                if (type.code == (byte) code) {
                    return type;
                }
            }
            return REQ_UNDEFINED;
        }
    }

    private final MessageType type;
    private final ServerIndexPair node = new ServerIndexPair();
    private ProtocolPacket message;
    private PublicKey2 senderKey;
    private byte[] payloadBytes = new byte[0];

    public ConduitMessenger(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }

    public ProtocolPacket getMessage() {
        return message;
    }

    public void setMessage(ProtocolPacket message) {
        this.message = message;
    }

    public void setNode(short serverIndex, short clientIndex, PublicKey2 senderKey) {
        node.setServerIndex(serverIndex);
        node.setClientIndex(clientIndex);
        this.senderKey = senderKey;
    }

    public void setPayloadBytes(byte[] payloadBytes) {
        this.payloadBytes = payloadBytes;
    }

    public DatagramPacket buildDatagram(Endpoint peer) {
        byte[] key = senderKey == null ? new byte[32] : senderKey.getBytes();
        byte[] bytes = ByteUtil.concat(new byte[]{type.getCode()}, node.getBytes(), key, payloadBytes);
        return new DatagramPacket(bytes, bytes.length, peer.getSocketAddress());
    }
}
