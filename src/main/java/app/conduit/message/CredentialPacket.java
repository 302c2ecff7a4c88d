package app.conduit.message;

import app.bytes.ByteUtil;
import app.crypto.Payload;

/**
 * Body of a conduit connect request: the CCID header followed by the credential, which starts
 * with the proof of work mined for the CCID.
 */
public final class CredentialPacket extends ProtocolPacket {

    private final ConduitHeaderPacket.CcidHeader ccidHeader = new ConduitHeaderPacket.CcidHeader();
    private Payload credential;

    public ConduitHeaderPacket.CcidHeader getCcidHeader() {
        return ccidHeader;
    }

    public void setCredential(Payload credential) {
        this.credential = credential;
    }

    @Override
    public byte[] getBytes() {
        return ByteUtil.concat(ccidHeader.getBytes(), credential == null ? new byte[0] : credential.getBytes());
    }
}
