package app.conduit.message;

import app.bytes.ByteUtil;
import app.conduit.Ccid;

/**
 * Conduit body made of the CCID header (16-byte CCID, 1 flags byte) and the data header (1 byte
 * sequence, 2 bytes length, 1 byte status, 3 reserved bytes), 24 bytes in all. The relay answers
 * with a type byte in front of the same layout, which puts the flags at offset 17 and the data at
 * offset 25 of what a conduit receives.
 */
public class ConduitHeaderPacket extends ProtocolPacket {

    /**
     * Byte length of both headers together.
     */
    public static final int HEADER_LENGTH = CcidHeader.LENGTH + DataHeader.LENGTH;

    private final CcidHeader ccidHeader = new CcidHeader();
    private final DataHeader dataHeader = new DataHeader();

    public final CcidHeader getCcidHeader() {
        return ccidHeader;
    }

    public final DataHeader getDataHeader() {
        return dataHeader;
    }

    @Override
    public byte[] getBytes() {
        return ByteUtil.concat(ccidHeader.getBytes(), dataHeader.getBytes());
    }

    /**
     * CCID naming the conduit, followed by the flags byte.
     */
    public static final class CcidHeader {

        public static final int LENGTH = 17;

        private Ccid ccid;
        private byte flags;

        public void setCcid(Ccid ccid) {
            this.ccid = ccid;
        }

        public void setFlags(short flags) {
            this.flags = (byte) flags;
        }

        public byte[] getBytes() {
            byte[] bytes = new byte[LENGTH];
            if (ccid != null) {
                System.arraycopy(ccid.getValue(), 0, bytes, 0, 16);
            }
            bytes[16] = flags;
            return bytes;
        }
    }

    /**
     * Sequence, length and status of the data that follows the headers.
     */
    public static final class DataHeader {

        public static final int LENGTH = 7;

        private int sequence;
        private int length;
        private short status;
        private byte[] reserved = new byte[3];

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setStatus(short status) {
            this.status = status;
        }

        public void setReserved(byte[] reserved) {
            this.reserved = reserved;
        }

        public byte[] getBytes() {
            byte[] bytes = new byte[LENGTH];
            bytes[0] = (byte) sequence;
            bytes[1] = (byte) (length >> 8);
            bytes[2] = (byte) length;
            bytes[3] = (byte) status;
            System.arraycopy(reserved, 0, bytes, 4, Math.min(3, reserved.length));
            return bytes;
        }
    }
}
