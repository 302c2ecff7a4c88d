/* Stand-in for the cloud relay of the conduit network (its directory and one relay node), run on
 * 127.0.0.1: it answers node lookups, takes the conduits that a controller (the app) and an
 * accessory (a product) open for the same CCID, checks the proof of work each presents, and passes
 * their data between them. Point the app at it with the system property conduit.directory.host. */
package standin.relay;

import com.cyritro.enc.EncryptUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RelayServer implements Closeable {

    // Default base ports of the conduit and directory ranges, 64 ports each.
    public static final int CONDUIT_PORT_LOW = 29979;
    public static final int DIRECTORY_PORT_LOW = 30107;
    private static final int RANGE = 64;

    // Message types: first byte of every datagram to the relay, and of what it seals back.
    static final byte LOOKUP = 1;
    static final byte LOOKUP_ANSWER = 2;
    static final byte CONTROLLER_CONNECT = 3;
    static final byte ACCESSORY_CONNECT = 4;
    static final byte STATUS = 5;
    static final byte DATA = 8;

    // Envelope in front of a sealed body: type, client and server index, sender's public key.
    static final int ENVELOPE_LENGTH = 35;
    // CCID and flags byte, then sequence, length (2), status and 3 reserved bytes.
    static final int CCID_HEADER_LENGTH = 17;
    static final int DATA_HEADER_LENGTH = 7;
    // Nonce the conduit stack seals every body with.
    static final byte[] PROTOCOL_TAG = {76, 111, 110, 103, 87, 97, 119, 101};
    private static final int POW_LENGTH = 13;

    /**
     * One end of a conduit: where its datagrams come from and the session key it was opened with.
     */
    private static final class Side {
        SocketAddress address;
        DatagramChannel channel;
        byte[] publicKey;
        byte[] session;
    }

    /**
     * The two ends of the conduit of one CCID.
     */
    private static final class Link {
        Side controller;
        Side accessory;
    }

    private final int conduitPortLow;
    private final int directoryPortLow;
    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final byte[] nodePrivate = newPrivateKey();
    private final byte[] nodePublic = EncryptUtil.curveDonna(nodePrivate, null);
    private final Map<String, Link> links = new HashMap<>();
    private final List<DatagramChannel> channels = new ArrayList<>();
    private Selector selector;
    private volatile boolean running;

    public RelayServer(int conduitPortLow, int directoryPortLow) {
        this.conduitPortLow = conduitPortLow;
        this.directoryPortLow = directoryPortLow;
    }

    /**
     * Binds the conduit and directory port ranges on 127.0.0.1 and serves them on one thread.
     */
    public void start() throws IOException {
        selector = Selector.open();
        for (int i = 0; i < RANGE; i++) {
            bind(conduitPortLow + i, Boolean.FALSE);
            bind(directoryPortLow + i, Boolean.TRUE);
        }
        running = true;
        Thread thread = new Thread(this::serve, "Relay stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void bind(int port, Boolean directory) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        channels.add(channel);
        channel.bind(new InetSocketAddress(address, port));
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ, directory);
    }

    private void serve() {
        ByteBuffer buffer = ByteBuffer.allocate(1500);
        while (running) {
            try {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    DatagramChannel channel = (DatagramChannel) key.channel();
                    buffer.clear();
                    SocketAddress from = channel.receive(buffer);
                    if (from == null) {
                        continue;
                    }
                    byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
                    if ((Boolean) key.attachment()) {
                        answerLookup(channel, from, data);
                    } else {
                        handleConduit(channel, from, data);
                    }
                }
                selector.selectedKeys().clear();
            } catch (Exception e) {
                if (running) {
                    System.out.println("E/RelayStandIn: " + e);
                }
            }
        }
    }

    /**
     * Lists this relay's one node: IPv4 address, index 0, public key and two zero bytes.
     */
    private void answerLookup(DatagramChannel channel, SocketAddress from, byte[] data) throws IOException {
        if (data.length < ENVELOPE_LENGTH || data[0] != LOOKUP) {
            return;
        }
        ByteBuffer answer = ByteBuffer.allocate(2 + 39);
        answer.put(LOOKUP_ANSWER).put((byte) 1).put(address.getAddress()).put((byte) 0).put(nodePublic).put(new byte[2]);
        answer.flip();
        channel.send(answer, from);
    }

    private void handleConduit(DatagramChannel channel, SocketAddress from, byte[] data) throws IOException {
        if (data.length <= ENVELOPE_LENGTH) {
            return;
        }
        byte type = data[0];
        byte[] senderKey = Arrays.copyOfRange(data, 3, ENVELOPE_LENGTH);
        byte[] session = EncryptUtil.curveDonna(nodePrivate, senderKey);
        byte[] sealed = Arrays.copyOfRange(data, ENVELOPE_LENGTH, data.length);
        byte[] body = EncryptUtil.aeadChacha20Poly1305Open_nonce8(session, sealed, sealed.length, PROTOCOL_TAG, new byte[0]);
        if (body == null || body.length < CCID_HEADER_LENGTH) {
            return;
        }
        byte[] ccid = Arrays.copyOfRange(body, 0, 16);
        String id = Arrays.toString(ccid);
        if (type == CONTROLLER_CONNECT || type == ACCESSORY_CONNECT) {
            boolean controller = type == CONTROLLER_CONNECT;
            byte[] credential = Arrays.copyOfRange(body, CCID_HEADER_LENGTH, body.length);
            if ((controller && credential.length != POW_LENGTH) || !checkProofOfWork(ccid, credential)) {
                System.out.println("W/RelayStandIn: refused a conduit without a valid proof of work from " + from);
                return;
            }
            Side side = new Side();
            side.address = from;
            side.channel = channel;
            side.publicKey = senderKey;
            side.session = session;
            Link link = links.computeIfAbsent(id, k -> new Link());
            if (controller) {
                link.controller = side;
            } else {
                link.accessory = side;
            }
            Side other = controller ? link.accessory : link.controller;
            sendStatus(side, ccid, other != null);
            if (other != null) {
                sendStatus(other, ccid, true);
            }
        } else if (type == DATA) {
            Link link = links.get(id);
            if (link == null || body.length < CCID_HEADER_LENGTH + DATA_HEADER_LENGTH) {
                return;
            }
            Side sender = isSide(link.controller, from, senderKey) ? link.controller
                    : isSide(link.accessory, from, senderKey) ? link.accessory : null;
            if (sender == null) {
                return;
            }
            Side other = sender == link.controller ? link.accessory : link.controller;
            if (other == null) {
                sendStatus(sender, ccid, false);
                return;
            }
            byte[] payload = Arrays.copyOfRange(body, CCID_HEADER_LENGTH + DATA_HEADER_LENGTH, body.length);
            ByteBuffer forward = ByteBuffer.allocate(1 + CCID_HEADER_LENGTH + DATA_HEADER_LENGTH + payload.length);
            forward.put(DATA).put(ccid).put((byte) 1).put((byte) 0).putShort((short) payload.length).put(new byte[4]).put(payload);
            send(other, forward.array());
        }
    }

    private static boolean isSide(Side side, SocketAddress from, byte[] key) {
        return side != null && side.address.equals(from) && Arrays.equals(side.publicKey, key);
    }

    /**
     * Control nugget telling one end whether its peer is present (flags byte at offset 17).
     */
    private void sendStatus(Side side, byte[] ccid, boolean peerPresent) throws IOException {
        ByteBuffer status = ByteBuffer.allocate(1 + CCID_HEADER_LENGTH + DATA_HEADER_LENGTH);
        status.put(STATUS).put(ccid).put((byte) (peerPresent ? 1 : 0));
        send(side, status.array());
    }

    private static void send(Side side, byte[] plain) throws IOException {
        side.channel.send(ByteBuffer.wrap(EncryptUtil.seal_nonce8(side.session, plain, PROTOCOL_TAG)), side.address);
    }

    /**
     * Checks the proof of work at the start of a credential as ProofOfWork.mine makes it: byte 0
     * zero, bytes 1-4 the address and 5-12 the nonce, and SHA-256 over address, CCID and nonce
     * must start with 20 zero bits.
     */
    static boolean checkProofOfWork(byte[] ccid, byte[] credential) {
        if (credential.length < POW_LENGTH || credential[0] != 0) {
            return false;
        }
        byte[] lookup = new byte[28];
        System.arraycopy(credential, 1, lookup, 0, 4);
        System.arraycopy(ccid, 0, lookup, 4, 16);
        System.arraycopy(credential, 5, lookup, 20, 8);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(lookup);
            return digest[0] == 0x00 && digest[1] == 0x00 && digest[2] >> 4 == 0x00;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clamped curve25519 private key.
     */
    static byte[] newPrivateKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        key[0] &= (byte) 248;
        key[31] &= 0x7F;
        key[31] |= 0x40;
        return key;
    }

    @Override
    public void close() throws IOException {
        running = false;
        if (selector != null) {
            selector.close();
        }
        for (DatagramChannel channel : channels) {
            channel.close();
        }
    }

    /**
     * Runs the relay on the default ports until the process ends.
     */
    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer(CONDUIT_PORT_LOW, DIRECTORY_PORT_LOW);
        relay.start();
        System.out.println("Relay stand-in listening on 127.0.0.1");
        Thread.currentThread().join();
    }
}
