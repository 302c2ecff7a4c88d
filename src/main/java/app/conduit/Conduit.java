package app.conduit;

import app.crypto.Payload;
import app.conduit.message.ConduitHeaderPacket;
import app.conduit.message.ConduitMessenger;
import app.conduit.message.ConduitPacket;
import app.conduit.message.CredentialPacket;
import app.conduit.message.ProtocolPacket;
import app.ui.util.MathUtils;
import com.cyritro.enc.EncryptUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class that manages data exchange via "conduits" tunneling.
 */
public class Conduit extends Connection {

    private PeriodicTimer timer;      // Connection timer used to control various states.
    private boolean connected;        // Conduit is connected state.
    boolean peerPresent;              // Host is present state.
    private short bias;               // Host list node bias.
    private short retryCount;         // Number of retries to attempt opening conduit.
    private Ccid ccid;                // CCID identifying the conduit channel.

    private IotService context;

    /**
     * Conduit constructor.
     *
     * @param device  Host device instance.
     * @param config Configuration data.
     */
    public Conduit(IotDevice device, Payload config) {

        super(device, config);
        init();
    }

    /**
     * Timer elapsed callback.
     *
     * @param elapsedMs Elapsed milliseconds since last timer update.
     */
    private void onTimerExpired(long elapsedMs) {

        // Dispatch to connect.
        IotLog.logDebug("IotConduit", String.format("Connection timer expired [conduit=%s]", this));
        // The interval is cleared before open() is called, because open() treats a 10 s interval
        // as "opening" and would otherwise return NOT_READY. If open() fails, a 10 s retry is
        // armed.
        timer.setInterval(0);
        if (open(ccid) != ResultCode.SUCCESS) {
            timer.setInterval(10000L);
        }
    }

    /**
     * Method to initialize conduit data.
     */
    private void init() {

        // Initialize timer.
        timer = new PeriodicTimer(new UpdateListener() {
            @Override
            public void onUpdate(long elapsedMs) {
                onTimerExpired(elapsedMs);
            }
        });
        // Initialize conduit status data.
        connected = false;
        peerPresent = false;
        bias = 0;
        retryCount = 0;
        ccid = null;
        // Provide access to core service.
        context = IotService.getInstance();
        // Log object initialization.
        IotLog.logInfo("IotConduit", String.format("Conduit initialized [conduit=%s]", this));
    }

    /**
     * Method to determine whether peer present flag has been set.
     * <p>
     *     Checks received packet content to determine if peer present flag is set.
     * </p>
     * @param data Data portion of datagram packet.
     *
     * @return Boolean indicating whether peer present flag is set.
     */
    static boolean hasPeerPresentFlag(byte[] data) {
        // Byte 17 holds the peer-present flag. Any packet of 17 bytes or fewer reads as "not
        // present".
        if (data.length > 17 &&
            data[17] != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Method to determine whether node is already in use.
     *
     * @param host  Conduits host device.
     * @param node Host device node.
     * @param port Port to check for usage.
     *
     * @return Boolean indicating whether node is currently in use.
     */
    static boolean isNodeInUse(IotDevice host, NodeInfo node, int port) {

        boolean inUse = false;

        // Loop through all host connections checking whether this node is already in use.
        ArrayList<Connection> list = host.getConnections();
        for (int i = 0; i < list.size(); i++) {
            Connection connection = list.get(i);
            // A port counts as used when any connection's peer has the same port and address.
            // Connections that have no peer are skipped.
            if (connection.getPeer() != null && connection.getPeer().getPort() == port && connection.getPeer().getAddress().equals(node.getAddress())) {
                inUse = true;
                break;
            }
        }
        // Return the status of node usage.
        return inUse;
    }

    /**
     * Method to handle a peer present/not present nugget.
     * <p>
     *     Opens or closes the conduit as appropriate.
     * </p>
     * @param packet    Received datagram packet.
     * @param artificial Boolean indicating an artificially generated packet.
     */
    private void handlePeerState(DatagramPacket packet, boolean artificial) {

        // Controller conduit.
        if (isController()) {
            // Conduit is open.
            if (isOpen() && !artificial) {
                // Handle peer present.
                if (Conduit.hasPeerPresentFlag(packet.getData())) {
                    // Log states.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_present' on connected controller conduit [conduit=%s].", this));
                    // Kick off peer alive timer.
                    armKeepAlive();
                }
                // Handle peer not present.
                else {
                    // Log states.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_not_present' on connected controller conduit, closing. [conduit=%s]", this));
                    // Close connection.
                    peerPresent = false;
                    // With connected cleared, the next packet goes down the not-yet-open branch,
                    // and only a peer-present or artificial packet reopens the conduit.
                    connected = false;
                    // Dispatch peer state signal.
                    notifyPeerState(PeerState.PEER_NOT_PRESENT.getCode());
                    // Dispatch disconnection signal.
                    onDisconnected();
                    // Wait one retry interval before reopening.
                    timer.setInterval(10000L);
                }
            }
            // Conduit is not yet open.
            else {
                // Handle peer not present.
                if (!Conduit.hasPeerPresentFlag(packet.getData()) && !artificial) {
                    // Log state.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_not_present' on unconnected controller conduit. [conduit=%s]", this));
                    // Dispatch peer state signal.
                    notifyPeerState(PeerState.PEER_NOT_PRESENT.getCode());
                    // Set timer to force a reconnect now.
                    retryCount = 2;
                    timer.trigger();
                }
                // Handle peer present.
                else {
                    // Log state.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_present' on unconnected controller conduit. [forced=%b][conduit=%s]", artificial, this));
                    // Dispatch conduit opened signal.
                    IotLog.logInfo("IotConduit", String.format("Conduit opened. [conduit=%s]", this));
                    // A controller opens only on a peer-present or artificial packet. Both flags
                    // are set before onConduitOpened, so that handler sees an open conduit with
                    // the peer present.
                    connected = true;
                    peerPresent = true;
                    // Dispatch conduit opened signal.
                    onConduitOpened();
                    // Dispatch peer state signal.
                    notifyPeerState(PeerState.PEER_PRESENT.getCode());
                    // Kick off peer alive timer.
                    armKeepAlive();
                }
            }
        }
        // Accessory conduit.
        else {
            // Conduit is open.
            if (isOpen()) {
                // Handle peer not present.
                if (!Conduit.hasPeerPresentFlag(packet.getData()) && !artificial) {
                    // Log state.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_not_present' on connected accessory conduit. [conduit=%s]", this));
                    // The accessory stays open while the peer is absent; only peerPresent changes.
                    peerPresent = false;
                    // Dispatch peer state signal.
                    notifyPeerState(PeerState.PEER_NOT_PRESENT.getCode());
                }
                // Handle peer present.
                else {
                    // Log state.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_present' on connected accessory conduit. [forced=%b][conduit=%s]", artificial, this));
                    peerPresent = true;
                    // Dispatch peer state signal.
                    notifyPeerState(PeerState.PEER_PRESENT.getCode());
                }
            }
            // Connection is not yet open.
            else {
                // Log: opened.
                IotLog.logInfo("IotConduit", String.format("Conduit opened. [conduit=%s]", this));
                // An accessory opens on any packet, with or without a peer. Peer state is reported
                // only after onConduitOpened.
                connected = true;
                // Dispatch conduit opened message.
                onConduitOpened();
                // Handle peer not present.
                if (!Conduit.hasPeerPresentFlag(packet.getData()) && !artificial) {
                    // Log: peer not present.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_not_present' on unconnected accessory conduit. [conduit=%s", this));
                    peerPresent = false;
                    notifyPeerState(PeerState.PEER_NOT_PRESENT.getCode());
                }
                // Handle peer present.
                else {
                    // Log: peer present.
                    IotLog.logDebug("IotConduit", String.format("Received 'peer_present' on unconnected accessory conduit. [conduit=%s]", this));
                    peerPresent = true;
                    // Dispatch peer state signal.
                    notifyPeerState(PeerState.PEER_PRESENT.getCode());
                }
            }
            // Kick off peer alive timer.
            armKeepAlive();
        }
        // Reset retry count.
        retryCount = 0;
    }

    /**
     * Method which forwards received data as a datagram packet via socket.
     *
     * @param packet Received datagram packet.
     */
    private void forwardData(DatagramPacket packet) {

        // Extract data portion of packet as a distinct byte array.
        final byte[] message = Arrays.copyOfRange(packet.getData(), 25, packet.getData().length);
        // Demultiplex and forward data.
        deliverPacket(
                new DatagramPacket(
                        message,
                        message.length,
                        packet.getAddress(),
                        packet.getPort()
        ));
    }

    /**
     * Method to start keep-alive timer for conduits.
     * <p>
     *     Resets the conduit timer with keep alive interval.
     * </p>
     */
    private void armKeepAlive() {
        // The 30 s keep-alive interval also makes isOpening() false, because that check compares
        // the interval with 10 s.
        timer.setInterval(30000L);
    }

    /**
     * Method which configures packet to be sent as a data packet.
     * <p>
     *     Installs an appropriate conduit header on the packet.
     * </p>
     * @param conduit    Conduit object used to send.
     * @param packet        Payload packet to be wrapped.
     *
     * @return The prepared packet, or null if no CCID is set.
     */
    private static ConduitMessenger prepareDataPacket(Conduit conduit, ConduitMessenger packet) {

        // Determine if CCID is available to do packet construction.
        Ccid ccid = conduit.ccid;
        // A null result makes send2 log the failure and drop the packet.
        if (ccid == null) {
            return null;
        }
        // Install CCID and flags.
        ProtocolPacket body = packet.getMessage();
        // An existing ConduitPacket body is updated in place. Any other body is replaced by a
        // fresh header packet and is not sent.
        if (body instanceof ConduitPacket) {
            ConduitPacket nugget = (ConduitPacket)body;
            nugget.getCcidHeader().setCcid(ccid);
            // Data packets carry flags 1; the connect request uses 0.
            nugget.getCcidHeader().setFlags((short) 1);
            // Packet contains a data header, to zero out the value's before sending off
            nugget.getDataHeader().setSequence(0);
            nugget.getDataHeader().setLength(0);
            nugget.getDataHeader().setStatus((short) 0);
            nugget.getDataHeader().setReserved(new byte[]{ 0, 0, 0 });
        } else {
            // Build a new conduit header
            ConduitHeaderPacket nugget = new ConduitHeaderPacket();
            nugget.getCcidHeader().setCcid(ccid);
            nugget.getCcidHeader().setFlags((short) 1);
            // Just creating this from scratch, so keep the data header values at 0
            nugget.getDataHeader().setSequence(0);
            nugget.getDataHeader().setLength(0);
            nugget.getDataHeader().setStatus((short) 0);
            nugget.getDataHeader().setReserved(new byte[]{ 0, 0, 0 });
            // Update request messenger body with updated packet contents.
            packet.setMessage(nugget);
        }
        return packet;
    }

    /**
     * Method which selects the node pair for new conduit connect.
     * <p>
     *     Computes hash of CCID/Node pairs to identify conduit node.  Computation
     *     is based on leading bytes of authentication token.  Port is selected from masked
     *     trailing bytes of authentication token.
     * </p>
     * @param conduit   Conduit object used for selection.
     * @param endpoint  Endpoint receiving the selected address and port.
     *
     * @return Host address information from nodes list.
     */
    static synchronized NodeInfo selectNode(Conduit conduit, Endpoint endpoint) {

        byte[] bestToken = new byte[32];
        NodeGroup list = conduit.getNodeList();
        // The outer loop runs bias + 1 rounds, and each round excludes the previous winner. With
        // bias 0 the first-ranked node is returned; with bias 1 it is the second-ranked node.
        long nodeListLimit = (long)conduit.bias;
        // The endpoint is reset first, so a null return never leaves a previous node's address in
        // it.
        endpoint.setSocketAddress(InetSocketAddress.createUnresolved("0", 0));

        int nodeCount = 0;
        if (list != null) {
            nodeCount = list.count();
        }
        if (nodeCount == 0) {
            return null;
        }

        int nodeIndex = 0;
        NodeInfo bestNode = null;
        // Excluded nodes are tracked by list position. The array has at least 10 entries.
        boolean[] hits = new boolean[Math.max(10, nodeCount)];
        for (int bidCount = 0; bidCount <= nodeListLimit; bidCount++) {

            for (int nodePos = 0; nodePos < nodeCount; nodePos++) {

                // Get node and attempt bid.
                NodeInfo candidateNode = list.getNode(nodePos);
                if (hits[nodePos]) {
                    continue;
                }
                // Compute node authenticating token.
                Ccid ccid = conduit.ccid;
                if (ccid == null || ccid.getValue() == null) {
                    return null;
                }
                byte[] candidateToken = deriveAuthToken(ccid, candidateNode.getAddress());
                // The lucky node wins.
                int compareResult = MathUtils.compare(candidateToken, bestToken, 4);
                // Only a strictly greater token replaces the leader, so on a tie the earlier node
                // in the list keeps the lead.
                if (compareResult > 0) {
                    bestToken = Arrays.copyOf(candidateToken, candidateToken.length);
                    nodeIndex = nodePos;
                    bestNode = candidateNode;
                    // Set conduit/node port based on token content and test against active connections.
                    // The low six bits of the last token byte (0-63) are the offset into the port range.
                    endpoint.setAddress(bestNode.getAddress(),
                        IotService.currentConfig().udpPortConduitLow + (bestToken[31] & 0x3F));
                    // The first port tried is low + (last token byte & 0x3F). For example, 29979 +
                    // 37 = 30016. Used ports are skipped upward, wrapping from low + 63 back to
                    // low. If all 64 ports are used, the port ends up back where it started.
                    for (int portBias = 0; portBias < 64; portBias++) {
                        // Skip ports already used by another connection to this node.
                        if (isNodeInUse(conduit.getHost(), bestNode, endpoint.getPort())) {
                            endpoint.incrementPort();
                            if (endpoint.getPort() > IotService.currentConfig().udpPortConduitLow + 63) {
                                // Wrap around.
                                endpoint.setPort(IotService.currentConfig().udpPortConduitLow);
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            // This round's winner is left out of every later round.
            hits[nodeIndex] = true;
            // Reset winner's token.
            bestToken = new byte[32];
        }
        return bestNode;
    }

    /**
     * Method to compute node authentication token.
     * <p>
     *     Uses the leading CCID bytes and the node address for hash computation.
     * </p>
     * @param ccid      Conduit CCID.
     * @param address   Node address to be used in hash computation.
     *
     * @return Authentication token.
     */
    static byte[] deriveAuthToken(Ccid ccid, InetAddress address) {

        byte[] ccidEntropy = new byte[12];
        // Only the first 12 of the 16 CCID bytes feed the token, and the flags byte at index 0 is
        // one of them.
        System.arraycopy(ccid.getValue(), 0, ccidEntropy, 0, 12);
        byte[] authToken = EncryptUtil.a(ccidEntropy, address.getAddress());
        return authToken;
    }

    /**
     * Method to reset service data.
     * <p>
     *     Clears state of object and invokes disconnected convenience handler.
     * </p>
     */
    private void reset() {

        // Clear internal state.
        clearState();
        // Dispatch event.
        onDisconnected();
    }

    /**
     * Method to process received packet(s).
     *
     * @param packet Received datagram packet.
     */
    private ResultCode handleIncoming(final DatagramPacket packet) {

        ResultCode result = ResultCode.SUCCESS;
        // Ensure that packet is message type.
        byte[] data = packet.getData();
        byte command = data[0];
        // Byte 0 selects the handling: command 8 is data, and any other value is a control nugget.
        if (command != 8) {
            IotLog.logDebug("IotConduit", String.format("Received control nugget [conduit=%s]", this));
            // Handle peer present/not present state.
            handlePeerState(packet, false);
        } else {
            // Data that arrives before the conduit is open with a peer present is not forwarded.
            // It is taken as an artificial peer-present signal, which can open the conduit, and
            // its payload is dropped.
            IotLog.logDebug("IotConduit", String.format("Received %d bytes of data on conduit [conduit=%s].", data.length, this));
            // Ensure that conduit and endpoint are open.
            if (connected && peerPresent) {
                // Perform packet forwarding.
                forwardData(packet);
            } else {
                // Conduit not yet established, raise notification.
                handlePeerState(packet, true);
            }
        }
        return result;
    }

    /**
     * Method to construct conduit connect messenger.
     *
     * @param conduit Conduit object used for construction.
     * @return Messenger object containing conduit connection message.
     */
    private static ConduitMessenger buildConnectRequest(Conduit conduit) {

        ConduitMessenger msg;
        if (conduit.isController()) {
            msg = new ConduitMessenger(ConduitMessenger.MessageType.REQ_CONTROLLER_CONDUIT_CONNECT);
        } else {
            msg = new ConduitMessenger(ConduitMessenger.MessageType.REQ_ACCESSORY_CONDUIT_CONNECT);
        }
        CredentialPacket body = new CredentialPacket();
        body.getCcidHeader().setCcid(conduit.ccid);
        // The connect request carries flags 0 and the raw config data as its credential.
        body.getCcidHeader().setFlags((short) 0);
        body.setCredential(Payload.wrap(conduit.getConfig().getData()));
        msg.setMessage(body);
        return msg;
    }

    /**
     * Method to indicate whether conduit is within connect interval.
     *
     * @return Boolean indicating whether conduit is within connect interval.
     */
    private boolean isInRetryWindow() {
        // The window runs from 10 s up to, but not including, 30 s since the last start. At 12 s
        // elapsed it applies; at 30 s it does not.
        return timer.getElapsed() >= 10000L && timer.getElapsed() < 30000L;
    }

    /**
     * Method to indicate whether conduit has a CCID.
     *
     * @return Boolean indicating whether a CCID is set.
     */
    boolean hasCcid() {
        return  ccid != null;
    }

    /**
     * Method to indicate whether conduit is in the opening stage.
     *
     * @return Boolean indicating whether conduit is in an opening stage.
     */
    boolean isOpening() {
        // "Opening" is inferred only from the 10 s interval. An interval of 0 or 30 s means not
        // opening.
        return timer.getInterval() == 10000L;
    }

    /**
     * Method used to indicate whether conduit is currently connected to primary host.
     *
     * @return Boolean indicating conduit is connected to primary host.
     */
    boolean isPrimaryNode() {
        // Primary means open on bias 0, the first-ranked node.
        return isOpen() && bias == 0;
    }

    /**
     * Method to indicate whether conduit is open.
     *
     * @return Boolean indicating whether conduit is open.
     */
    boolean isOpen() {
        return connected;
    }

    /**
     * Method used to determine if conduit is controlling.
     *
     * @return Boolean indicating whether accessory is controlling or not.
     */
    boolean isController() {
        // The role depends only on the config data length: 13 bytes means controller.
        return getConfig().getData().length == 13;
    }

    /**
     * Method used to open/re-open a conduit to a host node.
     * <p>
     *     Effectively opens a new conduit channel to a selected host node.
     * </p>
     * @param ccid  CCID that identifies the conduit channel.
     *
     * @return Result code indicating whether conduit could be opened.
     */
    public ResultCode open(Ccid ccid) {

        Endpoint endpoint = new Endpoint();
        NodeGroup list = getNodeList();

        // A missing CCID is rejected before any state changes.
        if (ccid == null || ccid.getValue() == null) {
            context.log("IotConduit", ResultCode.CONDUIT_OPEN_NULL_CCID, "Unable to open conduit, as the CCID is null.");
            return ResultCode.NULL;
        }
        // Check if already establishing/established.
        if (isOpening()) {
            context.log("IotConduit", ResultCode.CONDUIT_OPEN_OPENING, "Conduit is in the process of opening.");
            return ResultCode.NOT_READY;
        }
        if (list == null || list.count() == 0) {
            context.log("IotConduit", ResultCode.CONDUIT_OPEN_NODE_LIST_EMPTY, "Unable to open conduit, as the Node list is empty.");
            return ResultCode.NOT_FOUND;
        }
        // Inside the window, every second call moves bias to the next node. With 3 nodes, bias
        // goes 0, 1, 2, then wraps to 0. The wrap pauses for 10 s and returns SUCCESS without
        // sending.
        if (isInRetryWindow()) {
            // Only advance to the next node after the current node has not responded
            // within the retry interval a number of times.
            retryCount++;
            if (retryCount >= 2) {
                retryCount = 0;
                bias = (short)((bias + 1) % list.count());
                if (bias == 0) {
                    // All nodes tried; wait one retry interval before starting over.
                    timer.setInterval(10000L);
                    timer.start();
                    IotLog.logDebug("IotConduit", String.format("Node servers exhausted, pausing [conduit=%s]", this));
                    return ResultCode.SUCCESS;
                }
            } else {
                // This keeps bias in range if the node list has shrunk.
                bias %= list.count();
            }

            // If no ccid yet, then use this one.
            if (this.ccid == null) {
                // On a retry the current CCID is kept; the argument is used only when none is set,
                // because selectNode reads the field.
                this.ccid = ccid;
            }
            if (ccid == null || ccid.getValue() == null) {
                return ResultCode.NULL;
            }
            NodeInfo host = selectNode(this, endpoint);
            if (host != null) {
                bindNode(host, endpoint);
            } else {
                return ResultCode.EXIST;
            }

        } else {
            // If not connected to the primary node and no peer is present.
            if (!isPrimaryNode() && !peerPresent) {
                // Set to most-favorite entry in list.
                retryCount = 0;
                // Outside the window, when neither the primary node nor a peer is present,
                // selection restarts at the first-ranked node and the given CCID replaces the
                // current one. Otherwise no node is rebound and the request goes to the current
                // peer.
                bias = 0;
                this.ccid = ccid;
                if (ccid == null || ccid.getValue() == null) {
                    return ResultCode.NULL;
                }
                NodeInfo host = selectNode(this, endpoint);
                if (host != null) {
                    bindNode(host, endpoint);
                } else {
                    // The CCID is cleared so that hasCcid() reports false after a failed
                    // selection.
                    this.ccid = null;
                    return ResultCode.EXIST;
                }
            }
        }

        // Set conduit parameters and open conduit over UDP.
        ConduitMessenger datagram = buildConnectRequest(this);
        try {
            var result = send(datagram);
            if (result != ResultCode.SUCCESS) {
                IotLog.logError("IotConduit", String.format("Failed to send (re)open request [conduit=%s].", this));
                // The CCID is dropped on a send failure, and the timer is not re-armed here.
                this.ccid = null;
                context.log("IotConduit", ResultCode.CONDUIT_OPEN_SEND_FAIL, "Failed to send (re)open request.");
                return ResultCode.INTERNAL;
            }
        } catch (Exception e) {
            IotLog.logError("IotConduit", "Got a " + e.getClass().getSimpleName() + " when trying to send connect packet, with error message of " + e.getMessage());
            this.ccid = null;
            context.log("IotConduit", ResultCode.CONDUIT_OPEN_SEND_FAIL, "Failed to send (re)open request.");
            return ResultCode.INTERNAL;
        }
        // Start timer when first sent, need to wait.
        timer.setInterval(10000L);
        // Elapsed time is reset so the retry window is measured from this send. The 10 s interval
        // then makes later open() calls return NOT_READY until the timer clears it.
        timer.elapsedMs = 0L;
        timer.start();
        // The endpoint is filled in only when a node was selected in this call.
        if (endpoint.getIpVersion() == null) {
            IotLog.logError("IotConduit", "Host type is null because this is a keep alive ack.");
        } else {
            if (endpoint.getIpVersion().ordinal() > 0) {
                IotLog.logDebug("IotConduit", String.format("(re)opening conduit with host @ %s ... [bias=%d][conduit=%s]", endpoint.getSocketAddress().toString(), bias, this));
            }
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Notify packet arrived callback.
     *
     * @param packet Received datagram packet.
     */
    @Override
    void notifyPacket(DatagramPacket packet) {

        // Intercept message and process internally.
        super.notifyPacket(packet);
        // Registered listeners see the packet before this conduit updates its state.
        handleIncoming(packet);
    }

    /**
     * Method used to close a conduit.
     */
    public void close2() {

        // Clear conduit state.
        IotLog.logDebug("IotConduit", String.format("Closing conduit [conduit=%s].", this));
        // State is cleared before close(). close() then reaches notifyClosed, which clears state
        // again and raises onDisconnected.
        clearState();
        // Dispatch close-connection signal.
        close();
    }

    /**
     * Notification callback used to signal connection closure.
     * <p>
     *     Intercepts event to generate internal signal(s) before
     *     forwarding to any registered client(s).
     * </p>
     */
    @Override
    void notifyClosed() {

        // Dispatch connection closed signal.
        super.notifyClosed();
        // Listeners are told first; then the state is cleared and onDisconnected is raised.
        reset();
    }

    /**
     * Definition for conduit peer state values.
     */
    public enum PeerState {

        /**
         * notifyPeerState receives these codes as ints.
         */
        SERVER_DISCONNECT(0),
        PEER_DISCONNECT(1),
        PEER_NOT_PRESENT(2),
        PEER_PRESENT(3),
        UNDEFINED(-1);

        // Conduit state code.
        private final int code;

        /**
         * Conduit peer state constructor.
         *
         * @param code State enumeration code.
         */
        private PeerState(int code) {
            this.code = code;
        }

        /**
         * Accessor to get state code.
         *
         * @return State enumeration code.
         */
        public int getCode() {
            return code;
        }

        /**
         * Method to get enum object from value.
         *
         * @param code State enumeration code.
         *
         * @return Peer state enumeration object.
         */
        public static PeerState fromCode(int code) {

            for (PeerState state : values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }
            // Any unknown code maps to UNDEFINED (-1) rather than throwing.
            return UNDEFINED;
        }
    }

    // Overridden by subclasses.
    void onConduitOpened() {
        // throw null raises NullPointerException, so each of these hooks must be overridden before
        // the conduit receives or opens.
        throw null;
    }

    // Overridden by subclasses.
    void notifyPeerState(int state) {
        throw null;
    }

    // Overridden by subclasses.
    void onDisconnected() {
        throw null;
    }

    // Overridden by subclasses.
    void deliverPacket(DatagramPacket packet) {
        throw null;
    }

    void clearState() {

        ccid = null;
        connected = false;
        peerPresent = false;
        bias = 0;
        retryCount = 0;
        timer.stop();
        // The interval is set to 0 so isOpening() is false. The next open() then restarts at the
        // first-ranked node.
        timer.setInterval(0);
    }

    void send2(ConduitMessenger packet) {

        if (packet == null) {
            IotService.getInstance().log("IotConduit", ResultCode.CONDUIT_SEND_NULL_PACKET, "Unable to send because the packet is null!");
            return;
        }
        if (packet.getType() == ConduitMessenger.MessageType.REQ_UNDEFINED) {
            IotService.getInstance().log("IotConduit", ResultCode.CONDUIT_SEND_UNDEFINED_PACKET, "Packet type is undefined. Not sending.");
            return;
        }
        // Data is sent only while open with a CCID. Otherwise it is logged as not ready and
        // dropped.
        if (hasCcid() && isOpen()) {
            Ccid ccid = this.ccid;
            if (ccid == null || ccid.getValue() == null) {
                IotService.getInstance().log("IotConduit", ResultCode.CONDUIT_SEND_NULL_CCID, "Conduit was ready to send, but the ccid is null!");
                return;
            }
            // CCID/Connection is good.
            ConduitMessenger datagram = prepareDataPacket(this, packet);
            if (datagram == null) {
                IotService.getInstance().log("IotConduit", ResultCode.NULL, "Conduit send failed due to a failure creating the packet");
                return;
            }

            IotLog.logDebug("IotConduit", String.format("Sending data packet of %d bytes [conduit=%s].", datagram.getMessage().getBytes().length + 34, this));
            // A failed send is logged only; the caller is not told.
            final var result = send(datagram);
            if (result != ResultCode.SUCCESS) {
                IotService.getInstance().log("IotConduit", result, "Conduit send failed.");
            }
        } else {
            IotService.getInstance().log("IotConduit", ResultCode.CONDUIT_SEND_NOT_READY, "Conduit is not yet ready to send.");
        }
    }
}
