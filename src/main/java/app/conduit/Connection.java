package app.conduit;

import app.bytes.ByteCounter;
import app.crypto.CryptoUtil;
import app.crypto.Key;
import app.crypto.Payload;
import app.crypto.PublicKey2;
import app.crypto.SecretKey2;
import app.conduit.message.ConduitMessenger;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Encrypted UDP datagram messaging
 */
public class Connection {

    private final IotDevice host;
    // Node list used to communicate with.
    private volatile NodeGroup nodeList;
    private Endpoint peer;

    // Crypto state bound to this connection.
    private Key privateKey;
    private PublicKey2 publicKey;
    private SecretKey2 session;
    ByteCounter identity;

    /**
     * Only one listener is held, and setConduit replaces it.
     */
    private Connection.Listener2 conduit;
    private Payload config;

    /**
     * Connection for use by Conduits
     *
     * @param host   The host device
     * @param config The config, with data needed to create the proof of work
     */
    public Connection(IotDevice host, Payload config) {
        this.host = host;
        this.config = config;
        // Need to make sure our host device is ready to start making connections.
        if (!host.isReady()) {
            // A host that is not ready adds this connection later through addConnection. A ready
            // host binds it at once through bindConnection.
            host.addReadyListener(new IotDevice.ReadyListener() {
                @Override
                public void ready() {
                    Connection.this.host.addConnection(Connection.this);
                }
            });
        } else {
            host.bindConnection(this);
        }
    }

    /**
     * Connection without config.
     *
     * @param host The host device
     */
    public Connection(IotDevice host) {
        // The config stays null with this constructor.
        this.host = host;
        // Need to make sure our host device is ready to start making connections.
        if (!host.isReady()) {
            host.addReadyListener(new IotDevice.ReadyListener() {
                @Override
                public void ready() {
                    Connection.this.host.addConnection(Connection.this);
                }
            });
        } else {
            host.bindConnection(this);
        }
    }

    /**
     * The peer and session are cleared before listeners are told, so send() then returns NULL and
     * receive() drops packets.
     */
    public void close() {
        this.peer = null;
        this.session = null;
        notifyClosed();
    }

    void notifyClosed() {
        if (conduit != null) {
            conduit.onClosed();
        }
    }

    /**
     * Notification method for messenger when payload has been received.
     *
     * @param packet Datagram packet.
     */
    void notifyPacket(DatagramPacket packet) {
        if (conduit != null) {
            conduit.onPacket(packet);
        }
    }

    /**
     * Interface used internally for interface ptr, used to notify subclasses of packet received/connection closed
     */
    interface Listener2 {

        void onClosed();

        void onPacket(DatagramPacket packet);
    }

    /**
     * Method which sends a message.
     * <p>
     *   The message is encrypted and sent to the peer.
     * </p>
     * @param messenger Messenger data structure.
     *
     * @return Result code of the send.
     */
    public synchronized ResultCode send(ConduitMessenger messenger) {
        ResultCode result;
        // The fields are read once into locals, so the checks and the send use the same values
        // even if the unsynchronized close() clears them meanwhile.
        SecretKey2 session = this.session;
        Endpoint peer = this.peer;

        if (session == null) {
            return ResultCode.NULL;
        }
        if (messenger == null || messenger.getMessage() == null) {
            return ResultCode.NULL;
        }
        if (peer == null) {
            return ResultCode.NULL;
        }

        final var packetBytes = messenger.getMessage().getBytes();
        InetAddress address = peer.getSocketAddress().getAddress();
        int port = peer.getPort();

        // publicKey must have been set through setPublicKey before the first send. identity is
        // set by bindNode, which also creates the session.
        messenger.setNode(identity.getValue(), (short) 0, new PublicKey2(publicKey.getBytes()));
        // Only the message bytes are sealed; the node header is set outside them.
        byte[] encBytes = CryptoUtil.seal(session, packetBytes);

        if (encBytes != null && encBytes.length != 0) {
            messenger.setPayloadBytes(encBytes);
        } else {
            IotService.getInstance().log("IotConnection", ResultCode.CONNECTION_ENCRYPTION_FAILED, "Failed to encrypt data, or empty data.");
            return ResultCode.ENCRYPT;
        }

        // Sending immediate over udp
        DatagramPacket packet = messenger.buildDatagram(peer);
        IotSocket.getInstance().send(packet, peer);
        // SUCCESS means the datagram was handed to the socket. UDP gives no delivery confirmation.
        result = ResultCode.SUCCESS;
        IotLog.logDebug("IotConnection", "Sending " + packetBytes.length + " bytes to " + address + ":" + port);

        return result;
    }

    /**
     * Method to handle received datagrams.
     * <p>
     *     Method processes inbound datagram packet for authentication
     *     and forwarding.
     *</p>
     * @param packet Datagram packet.
     */
    public void receive(DatagramPacket packet) {

        // Packets are dropped until bindNode has created a session.
        SecretKey2 session = this.session;
        if (session == null) {
            return;
        }
        // Test auth code.
        byte[] data = CryptoUtil.openPacket(session, packet);
        // The packet data is replaced with the opened bytes, so listeners read plaintext offsets.
        // An empty result is treated as a failure.
        if (data != null && data.length > 0) {
            // Receive packet.
            packet.setData(data);
            // Process packet based on type.
            notifyPacket(packet);
        } else {
            IotLog.logError("IotConnection", String.format("Auth/decrypt datagram failed [connection=%s].", this));
        }
    }

    /*** Getters* */

    public Payload getConfig() {
        return config;
    }

    IotDevice getHost() {
        return this.host;
    }

    public Endpoint getPeer() {
        return peer;
    }

    public synchronized NodeGroup getNodeList() {
        return nodeList;
    }

    public boolean isFromPeer(DatagramPacket packet) {
        return peer != null && peer.getPort() == packet.getPort() && peer.getSocketAddress().getAddress().equals(packet.getAddress());
    }

    /*** Connection specific setup methods* */

    public void bindNode(NodeInfo node, Endpoint peer) {

        // A null peer keeps the current endpoint.
        if (peer != null) {
            this.peer = peer;
        }
        this.identity = node.getIndex();
        // An existing session object is reused and only its bytes are replaced. privateKey
        // should be set before the first bind.
        if (this.session == null) {
            this.session = new SecretKey2(CryptoUtil.sharedSecret(this.privateKey, node.getKey()));
        } else {
            this.session.setBytes(CryptoUtil.sharedSecret(this.privateKey, node.getKey()));
        }
    }

    public void setConduit(Listener2 conduit) {
        this.conduit = conduit;
    }

    public void setNodeList(NodeGroup list) {
        nodeList = list;
    }

    public void setPrivateKey(Key privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey2 publicKey) {
        this.publicKey = publicKey;
    }
}
