/* Stand-in for a product reached through the cloud relay: it looks up the relay node at the
 * directory, opens the accessory end of a conduit for a CCID with its proof of work, hands each
 * message that arrives over the conduit to its Responder (sending back the reply it gives, if any),
 * sends what the product sends of itself, and tells its session listener when a controller's session
 * begins (the controller numbers its messages from 0 each time it opens the conduit). */
package standin.relay;

import com.cyritro.enc.EncryptUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class StandInProduct implements Closeable {

    /**
     * Gives the reply to one message from the controller, or null for none.
     */
    public interface Responder {
        byte[] answer(byte[] message);
    }

    // Offset of the data in what the relay seals: type byte, CCID header, data header.
    private static final int DATA_OFFSET = 1 + RelayServer.CCID_HEADER_LENGTH + RelayServer.DATA_HEADER_LENGTH;
    // Messages carry a kind byte (0 data, 1 restart of numbering) and a 16-bit sequence number.
    private static final byte KIND_DATA = 0;
    private static final int FRAME_HEADER_LENGTH = 3;

    private final InetAddress relayHost;
    private final int conduitPortLow;
    private final int directoryPortLow;
    private final byte[] ccid;
    private final byte[] pow;
    private final Responder responder;
    private final byte[] privateKey = RelayServer.newPrivateKey();
    private final byte[] publicKey = EncryptUtil.curveDonna(privateKey, null);
    private final CountDownLatch opened = new CountDownLatch(1);
    private volatile Runnable sessionListener;
    private DatagramSocket socket;
    private InetAddress node;
    private byte[] session;
    private int sequence;

    public StandInProduct(InetAddress relayHost, int conduitPortLow, int directoryPortLow, byte[] ccid, byte[] pow, Responder responder) {
        this.relayHost = relayHost;
        this.conduitPortLow = conduitPortLow;
        this.directoryPortLow = directoryPortLow;
        this.ccid = ccid;
        this.pow = pow;
        this.responder = responder;
    }

    /**
     * Looks up the node, sends the accessory connect request and starts answering.
     */
    public void start() throws IOException {
        socket = new DatagramSocket();
        socket.setSoTimeout(5000);
        byte[] lookup = ByteBuffer.allocate(RelayServer.ENVELOPE_LENGTH + 2).put(RelayServer.LOOKUP).put(new byte[2])
                .put(publicKey).put((byte) 1).put(ccid[0]).array();
        socket.send(new DatagramPacket(lookup, lookup.length, relayHost, directoryPortLow));
        DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
        socket.receive(answer);
        byte[] listing = Arrays.copyOfRange(answer.getData(), 2, 2 + 39);
        node = InetAddress.getByAddress(Arrays.copyOfRange(listing, 0, 4));
        session = EncryptUtil.curveDonna(privateKey, Arrays.copyOfRange(listing, 5, 37));
        socket.setSoTimeout(0);

        // The accessory credential is the proof of work followed by the product's id.
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        send(RelayServer.ACCESSORY_CONNECT, ByteBuffer.allocate(RelayServer.CCID_HEADER_LENGTH + pow.length + id.length)
                .put(ccid).put((byte) 0).put(pow).put(id).array());

        Thread thread = new Thread(this::receiveLoop, "Product stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs before the first message of each session of the controller (its message numbered 0).
     */
    public void setSessionListener(Runnable listener) {
        sessionListener = listener;
    }

    /**
     * Waits until the relay has answered the connect request.
     */
    public boolean awaitOpen(long timeoutMs) throws InterruptedException {
        return opened.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void send(byte type, byte[] body) throws IOException {
        byte[] sealed = EncryptUtil.seal_nonce8(session, body, RelayServer.PROTOCOL_TAG);
        byte[] datagram = ByteBuffer.allocate(RelayServer.ENVELOPE_LENGTH + sealed.length).put(type).put(new byte[2])
                .put(publicKey).put(sealed).array();
        socket.send(new DatagramPacket(datagram, datagram.length, node, conduitPortLow));
    }

    private void receiveLoop() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                socket.receive(packet);
                byte[] data = EncryptUtil.aeadChacha20Poly1305Open_nonce8(session, packet.getData(), packet.getLength(),
                        RelayServer.PROTOCOL_TAG, new byte[0]);
                if (data == null || data.length < DATA_OFFSET) {
                    continue;
                }
                opened.countDown();
                if (data[0] == RelayServer.DATA && data.length >= DATA_OFFSET + FRAME_HEADER_LENGTH && data[DATA_OFFSET] == KIND_DATA) {
                    Runnable listener = sessionListener;
                    if (data[DATA_OFFSET + 1] == 0 && data[DATA_OFFSET + 2] == 0 && listener != null) {
                        listener.run();
                    }
                    answer(Arrays.copyOfRange(data, DATA_OFFSET + FRAME_HEADER_LENGTH, data.length));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("E/ProductStandIn: " + e);
                }
            }
        }
    }

    private void answer(byte[] message) throws IOException {
        byte[] reply = responder.answer(message);
        if (reply != null) {
            send(reply);
        }
    }

    /**
     * Sends one message to the controller.
     */
    public synchronized void send(byte[] message) throws IOException {
        ByteBuffer body = ByteBuffer.allocate(RelayServer.CCID_HEADER_LENGTH + RelayServer.DATA_HEADER_LENGTH + FRAME_HEADER_LENGTH + message.length);
        body.put(ccid).put((byte) 1).put(new byte[RelayServer.DATA_HEADER_LENGTH]).put(KIND_DATA).putShort((short) sequence).put(message);
        sequence = (sequence + 1) & 0xFFFF;
        send(RelayServer.DATA, body.array());
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
