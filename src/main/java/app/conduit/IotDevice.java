package app.conduit;

import app.bytes.ByteUtil;
import app.conduit.message.ConduitMessenger;
import app.crypto.Key;
import app.crypto.KeyPair2;
import app.crypto.PublicKey2;
import com.cyritro.enc.EncryptUtil;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A host on the conduit network. It owns the curve25519 key pair its connections use, looks up
 * the relay nodes of its world at a directory, and hands the node list to its connections. It is
 * ready once the first lookup has been answered.
 */
public abstract class IotDevice {

    public enum Role {
        CONTROLLER,
        ACCESSORY
    }

    public interface ReadyListener {
        void ready();
    }

    // Retry interval while a lookup is unanswered.
    private static final long LOOKUP_RETRY_MS = 5000L;
    // Byte length of one node listing in a lookup answer.
    private static final int NODE_LISTING_LENGTH = 39;

    private final Role role;
    private final byte world;
    private final KeyPair2 keyPair;
    private final ArrayList<Connection> connections = new ArrayList<>();
    private final List<ReadyListener> readyListeners = new ArrayList<>();
    private ReadyListener readyListener;
    private volatile boolean ready;
    private volatile NodeGroup nodes;
    private final DirectoryNode directory = new DirectoryNode();
    private int directoryIndex;
    private volatile Endpoint directoryPeer;
    private final PeriodicTimer lookupTimer;

    IotDevice(Role role, byte world) {
        this.role = role;
        this.world = world;
        keyPair = new KeyPair2();
        Key privateKey = new Key(ByteUtil.newClampedScalar());
        keyPair.setPrivateKey(privateKey);
        // A null base point makes curveDonna multiply the curve25519 base point.
        keyPair.setPublicKey(new PublicKey2(EncryptUtil.curveDonna(privateKey.getBytes(), null)));
        lookupTimer = new PeriodicTimer(new UpdateListener() {
            @Override
            public void onUpdate(long elapsedMs) {
                forceLookup();
            }
        });
        IotService.getInstance().register(this);
    }

    abstract byte[] getControllerId();

    abstract byte[] getAccessoryId();

    public boolean isReady() {
        return ready;
    }

    public void addReadyListener(ReadyListener listener) {
        synchronized (readyListeners) {
            if (!ready) {
                readyListeners.add(listener);
                return;
            }
        }
        listener.ready();
    }

    /**
     * A listener set after the device became ready is called at once.
     */
    public void setReadyListener(ReadyListener listener) {
        readyListener = listener;
        if (ready && listener != null) {
            listener.ready();
        }
    }

    void addConnection(Connection connection) {
        bindConnection(connection);
    }

    /**
     * Gives the connection this device's keys and current node list.
     */
    void bindConnection(Connection connection) {
        if (connection == null) {
            IotService.getInstance().log("IotDevice", ResultCode.DEVICE_BIND_NULL_CONNECTION, "Unable to bind a null connection.");
            return;
        }
        synchronized (connections) {
            if (!connections.contains(connection)) {
                connections.add(connection);
            }
        }
        connection.setPrivateKey(keyPair.getPrivateKey());
        connection.setPublicKey(keyPair.getPublicKey());
        connection.setNodeList(nodes);
    }

    public ArrayList<Connection> getConnections() {
        synchronized (connections) {
            return new ArrayList<>(connections);
        }
    }

    /**
     * Stops the periodic lookup; connections keep the node list they have.
     */
    public void stop() {
        lookupTimer.stop();
    }

    /**
     * Sends a lookup request to the directory now, and keeps retrying until one is answered.
     */
    public void forceLookup() {
        lookupTimer.setInterval(LOOKUP_RETRY_MS);
        lookupTimer.elapsedMs = 0L;
        lookupTimer.start();
        IotService.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendLookup();
            }
        });
    }

    private void sendLookup() {
        IotService service = IotService.getInstance();
        String host = service.getDirectoryHost();
        try {
            if (directory.count() == 0) {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (address instanceof Inet4Address || IotService.currentConfig().useIpv6) {
                        directory.addAddress(address);
                    }
                }
            }
        } catch (Exception e) {
            service.log("IotDevice", ResultCode.SOCKET_HOST_INVALID, "Unable to resolve directory " + host + ": " + e.getMessage());
            return;
        }
        if (directory.count() == 0) {
            service.log("IotDevice", ResultCode.SOCKET_HOST_INVALID, "Directory " + host + " has no usable address.");
            return;
        }
        // Each attempt moves on to the next directory address and a random port of the range.
        Endpoint peer = new Endpoint();
        peer.setAddress(directory.getAddress(directoryIndex++ % directory.count()),
                IotService.currentConfig().udpPortDirectoryLow + service.getSecureRandom().nextInt(64));
        directoryPeer = peer;

        byte[] id = role == Role.CONTROLLER ? getControllerId() : getAccessoryId();
        byte[] request = ByteUtil.concat(new byte[]{(byte) role.ordinal(), world}, id);
        ConduitMessenger messenger = new ConduitMessenger(ConduitMessenger.MessageType.REQ_NODE_LOOKUP);
        messenger.setNode((short) 0, (short) 0, keyPair.getPublicKey());
        messenger.setPayloadBytes(request);
        IotLog.logDebug("IotDevice", "Looking up nodes at " + peer);
        IotSocket.getInstance().send(messenger.buildDatagram(peer), peer);
    }

    /**
     * Takes a received datagram: a lookup answer from the directory, or a packet for the
     * connections whose peer sent it. Each such connection gets its own copy, and only the one
     * holding the right session key can open it.
     */
    boolean onPacket(DatagramPacket packet) {
        Endpoint lookupPeer = directoryPeer;
        if (lookupPeer != null && lookupPeer.getPort() == packet.getPort() && packet.getAddress().equals(lookupPeer.getAddress())) {
            onLookupAnswer(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
            return true;
        }
        boolean handled = false;
        for (Connection connection : getConnections()) {
            if (connection.isFromPeer(packet)) {
                byte[] copy = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                connection.receive(new DatagramPacket(copy, copy.length, packet.getAddress(), packet.getPort()));
                handled = true;
            }
        }
        return handled;
    }

    private void onLookupAnswer(byte[] data) {
        if (data.length < 2 || ConduitMessenger.MessageType.fromCode(data[0]) != ConduitMessenger.MessageType.RSP_NODE_LOOKUP) {
            IotLog.logWarn("IotDevice", "Dropped a malformed lookup answer.");
            return;
        }
        int count = Math.min(data[1] & 0xFF, IotService.currentConfig().lookupListingsCapacity);
        NodeGroup list = new NodeGroup();
        for (int i = 0; i < count && 2 + (i + 1) * NODE_LISTING_LENGTH <= data.length; i++) {
            list.addNode(new NodeInfo(Arrays.copyOfRange(data, 2 + i * NODE_LISTING_LENGTH, 2 + (i + 1) * NODE_LISTING_LENGTH)));
        }
        if (list.count() == 0) {
            IotService.getInstance().log("IotDevice", ResultCode.CONDUIT_OPEN_NO_VALID_NODE, "Directory listed no nodes.");
            return;
        }
        nodes = list;
        directoryPeer = null;
        for (Connection connection : getConnections()) {
            connection.setNodeList(list);
        }
        // The next lookup refreshes the list after the configured interval.
        lookupTimer.setInterval(IotService.currentConfig().lookupIntervalMs);
        lookupTimer.elapsedMs = 0L;
        IotLog.logInfo("IotDevice", "Lookup answered with " + list.count() + " node(s).");
        if (!ready) {
            ready = true;
            List<ReadyListener> waiting;
            synchronized (readyListeners) {
                waiting = new ArrayList<>(readyListeners);
                readyListeners.clear();
            }
            for (ReadyListener listener : waiting) {
                listener.ready();
            }
            ReadyListener listener = readyListener;
            if (listener != null) {
                listener.ready();
            }
        }
    }
}
