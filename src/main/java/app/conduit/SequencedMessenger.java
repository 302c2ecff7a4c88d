package app.conduit;

import app.bytes.ByteUtil;
import app.bytes.UShortCounter;
import app.conduit.message.ConduitMessenger;
import app.conduit.message.ConduitPacket;
import app.conduit.message.MutableBytes;
import app.crypto.Payload;

import java.net.DatagramPacket;
import java.util.Arrays;

/**
 * Message exchange with the peer at the other end of a conduit. Every message carries a kind
 * byte and a 16-bit sequence number in front of its data; a message whose number is not ahead of
 * the last one received is a duplicate or arrived late, and is dropped.
 */
public class SequencedMessenger extends Conduit {

    public interface MessengerListener {
        void onClosed();

        ResultCode onConnect();

        void onControl(int code);

        void onDisconnect();

        ResultCode onReceive(MutableBytes buf);
    }

    // Kind of a message carrying data for the listener.
    static final byte KIND_DATA = 0;
    // Kind of a message telling the peer that this side's numbering starts again.
    static final byte KIND_PROBE = 1;
    // Kind byte and sequence number.
    static final int FRAME_HEADER_LENGTH = 3;

    private final UShortCounter sendSequence = new UShortCounter();
    private int lastReceived = -1;
    // Set while the peer is present on the open conduit.
    private boolean linked;
    private MessengerListener listener;

    public SequencedMessenger(IotDevice device, Payload config) {
        super(device, config);
    }

    public void setListener(MessengerListener listener) {
        this.listener = listener;
    }

    /**
     * Sends data to the peer; it needs an open conduit with the peer present.
     */
    public ResultCode sendMessage(MutableBytes buf) {
        if (buf == null || buf.getBytes() == null) {
            return ResultCode.CONDUIT_SEND_NULL_PACKET;
        }
        if (!isOpen() || !peerPresent) {
            IotService.getInstance().log("IotMessenger", ResultCode.CONDUIT_SEND_NOT_READY, "Messenger has no peer to send to.");
            return ResultCode.CONDUIT_SEND_NOT_READY;
        }
        sendFrame(KIND_DATA, buf.getBytes());
        return ResultCode.SUCCESS;
    }

    /**
     * Tells the peer that this side's numbering starts again, so it accepts the next message.
     */
    public void sendProbe() {
        if (isOpen()) {
            sendFrame(KIND_PROBE, new byte[0]);
        }
    }

    /**
     * Returns the messenger to its starting state: the conduit is closed and both sequence
     * numbers start again, so a later open() begins a fresh exchange.
     */
    public void start() {
        close2();
        resetSequences();
    }

    private synchronized void sendFrame(byte kind, byte[] data) {
        int sequence = sendSequence.getValue();
        sendSequence.advance(1);
        ConduitPacket packet = new ConduitPacket();
        packet.setPayload(ByteUtil.concat(new byte[]{kind, (byte) (sequence >> 8), (byte) sequence}, data));
        ConduitMessenger messenger = new ConduitMessenger(ConduitMessenger.MessageType.REQ_CONDUIT_DATA);
        messenger.setMessage(packet);
        send2(messenger);
    }

    private synchronized void resetSequences() {
        sendSequence.reset();
        lastReceived = -1;
    }

    @Override
    void onConduitOpened() {
        resetSequences();
    }

    @Override
    void notifyPeerState(int state) {
        MessengerListener l = listener;
        if (l != null) {
            l.onControl(state);
        }
        if (state == PeerState.PEER_PRESENT.getCode() && !linked) {
            linked = true;
            if (l != null) {
                l.onConnect();
            }
        } else if (state == PeerState.PEER_NOT_PRESENT.getCode()) {
            onDisconnected();
        }
    }

    @Override
    void onDisconnected() {
        if (linked) {
            linked = false;
            MessengerListener l = listener;
            if (l != null) {
                l.onDisconnect();
            }
        }
    }

    @Override
    void deliverPacket(DatagramPacket packet) {
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        if (data.length < FRAME_HEADER_LENGTH) {
            IotLog.logWarn("IotMessenger", "Dropped a message too short for its header.");
            return;
        }
        int sequence = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        synchronized (this) {
            if (data[0] == KIND_PROBE) {
                lastReceived = -1;
                return;
            }
            // Ahead means within half the number space after the last one received.
            int ahead = (sequence - lastReceived) & 0xFFFF;
            if (lastReceived >= 0 && (ahead == 0 || ahead >= 0x8000)) {
                IotLog.logDebug("IotMessenger", "Dropped message " + sequence + " after " + lastReceived);
                return;
            }
            lastReceived = sequence;
        }
        MessengerListener l = listener;
        if (l != null) {
            l.onReceive(new MutableBytes(Arrays.copyOfRange(data, FRAME_HEADER_LENGTH, data.length)));
        }
    }

    @Override
    void notifyClosed() {
        super.notifyClosed();
        MessengerListener l = listener;
        if (l != null) {
            l.onClosed();
        }
    }
}
