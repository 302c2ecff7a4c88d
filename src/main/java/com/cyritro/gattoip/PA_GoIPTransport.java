/*
 * Runs one device connection over an abstract link: subclasses open it and move raw bytes, and
 * this base drives pairing, service discovery and the init transaction on top. Once a subclass
 * reports a connection through dispatchConnectedEvent, the internal listener adds CONNECTED and
 * PAIRING and starts the pair manager, which sends through pairingSend with a single outstanding
 * request held in m_send. onPairingComplete adds PAIRED and either reuses a cached database or
 * queues a discovery request; onServicesDiscovered then runs an init transaction or goes straight
 * to onInitialized. After pairing, requests wait in initQueue and onUpdate_private releases them
 * one at a time, each response consuming the head, while sendPacket encrypts all outgoing bytes.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.GoIPDevice.Send;
import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.GoIPResponse;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.P_DiscoveryListener;
import com.cyritro.gattoip.packet.P_DiscoveryRequest;
import com.cyritro.gattoip.packet.P_DiscoveryResponse;
import com.cyritro.gattoip.packet.P_ReadWriteRequest;
import com.cyritro.gattoip.packet.RemovePairingResponse;
import com.cyritro.gattoip.packet.ResponseListener;
import com.cyritro.gattoip.util.GoIPListener;
import com.cyritro.gattoip.util.Percent;
import com.cyritro.gattoip.util.UsesCustomNull;
import com.cyritro.sweetblue.DeviceReconnectFilter;

import java.util.LinkedList;
import java.util.Set;

import static com.cyritro.gattoip.GoIPDeviceState.AWAITING_PROXIMITY;
import static com.cyritro.gattoip.GoIPDeviceState.CONNECTED;
import static com.cyritro.gattoip.GoIPDeviceState.CONNECTING_OVERALL;
import static com.cyritro.gattoip.GoIPDeviceState.DISCONNECTED;
import static com.cyritro.gattoip.GoIPDeviceState.DISCOVERED;
import static com.cyritro.gattoip.GoIPDeviceState.DISCOVERING_SERVICES;
import static com.cyritro.gattoip.GoIPDeviceState.INITIALIZED;
import static com.cyritro.gattoip.GoIPDeviceState.INITIALIZING;
import static com.cyritro.gattoip.GoIPDeviceState.PAIRED;
import static com.cyritro.gattoip.GoIPDeviceState.PAIRING;
import static com.cyritro.gattoip.GoIPDeviceState.RECONNECTING;
import static com.cyritro.gattoip.GoIPDeviceState.SERVICES_DISCOVERED;
import static com.cyritro.gattoip.packet.GoIPRequest.RequestType.REMOVE_PAIRING;

public abstract class PA_GoIPTransport implements UsesCustomNull {
    /**
     * Receives the transport events raised by the dispatch methods; received bytes reach it only
     * after passing through the encryption layer.
     */
    private TransportListener m_internalListener = new DeviceTransportListener();
    private ConnectionFailListener m_connectionFailListener;

    /**
     * True for connections opened by connect_private, which makes onTransportConnected skip
     * pairing; connect and a disconnect both reset it to false.
     */
    private boolean m_unpairedConnection = false;
    /**
     * Pre-incremented by each newFailEvent, so the first failure after a reset carries 1 and the
     * next carries 2; onInitialized sets it back to 0.
     */
    int m_connectionFailureCount = 0;
    /**
     * True while the head of initQueue has been sent and awaits a response or a timeout;
     * onUpdate_private starts no other queued request while it is set.
     */
    private boolean processingSend;
    /**
     * The transaction actually run: the one given to init if present, otherwise one built by the
     * configured factory.
     */
    private Init m_currentInitTxn;
    Init m_initTransaction;

    P_GoIPDeviceStateManager m_transportStateManager;

    protected GoIPDevice m_device;
    /**
     * The single pairing-phase request awaiting a reply; each pairingSend replaces it, and
     * connecting, pairing completion and clearCurrentSend clear it.
     */
    protected GoIPDevice.Send m_send;
    private final P_GoIPEncryptionLayer m_encryptionLayer = new P_GoIPEncryptionLayer(this);
    private GoIPManager m_manager = GoIPManager.get();

    /**
     * FIFO of requests made after pairing; only the head is ever in flight. Entries are appended
     * only by runnables posted through postToUpdate, and removed on response or on timeout.
     */
    private final LinkedList<GoIPDevice.Send> initQueue = new LinkedList<>();
    final P_GoIPPairManager m_pairMgr = new P_GoIPPairManager(this);

    /**
     * Every transport starts in DISCOVERED; a disconnect later clears the mask through resetMask.
     */
    PA_GoIPTransport() {
        m_transportStateManager = new P_GoIPDeviceStateManager();
        m_transportStateManager.add(DISCOVERED);
    }

    public abstract GoIPTransportType getTransportType();
    public abstract void init_internal(GoIPDevice device);
    public abstract MethodResult getId(GetIdListener listener);
    public abstract MethodResult identify(IdentifyListener listener);
    public abstract int getRssi();
    public abstract Percent getRssiPercent();
    public abstract int getMtu();
    public abstract int getStateMask();
    public abstract void send(byte[] buffer, byte[] copy);
    public abstract void disconnect();
    /**
     * Hook for subclasses, called at the end of each onUpdate_private after timeouts and queue
     * dispatch.
     */
    public void onUpdate(long curTime) {}

    /**
     * Hook run just before pairingSend records and sends a request; the base version does nothing.
     */
    void prePairingSend(GoIPRequest r, ResponseListener resp) {

    }

    /**
     * Must run before connecting, because the connect, event and send paths all dereference
     * m_device; init_internal sees the device only after both fields are set.
     */
    public void init(GoIPDevice device, Init initTransaction)
    {
        m_device = device;
        m_initTransaction = initTransaction;
        init_internal(m_device);
    }

    /**
     * Applies only when m_send carries a timestamp. With sendTimeout 5000 and a stamp of 1000, an
     * empty TIMED_OUT response is delivered once curTime reaches 6000.
     */
    private void checkPairingSendTimeOut(long curTime) {
        if (m_send != null && m_send.timeStamp() != null)
        {
            long timeOut = m_send.timeStamp() + m_manager.getConfig().sendTimeout;
            if (timeOut <= curTime && m_send.listener() != null)
                m_send.listener().onEvent(m_device.buildResponsePacket(m_send.request().getType(), m_pairMgr, new byte[0]).setError(GoIPPacket.Error.TIMED_OUT));
        }
    }

    /**
     * The head's timestamp is set when onUpdate_private sends it. On expiry the listener gets an
     * empty TIMED_OUT response, the head is dropped and processingSend is cleared so the next
     * request can go out.
     */
    private void checkSendTimeOut(long curTime) {
        Send send = initQueue.peekFirst();
        if (send != null && send.timeStamp() != null)
        {
            long timeOut = send.timeStamp() + m_manager.getConfig().sendTimeout;
            if (timeOut <= curTime)
            {
                if (send.listener() != null)
                    send.listener().onEvent(m_device.buildResponsePacket(send.request().getType(), m_pairMgr, new byte[0]).setError(GoIPPacket.Error.TIMED_OUT));
                initQueue.poll();
                processingSend = false;
            }
        }
    }

    /**
     * Read/write requests must first match a target on the device, otherwise NO_MATCHING_TARGET is
     * returned; a request that builds no bytes yields INTERNAL_FAILURE and nothing is sent.
     */
    private MethodResult performSend(GoIPRequest action) {
        if (action instanceof P_ReadWriteRequest)
        {
            if (!((P_ReadWriteRequest)action).verifyReadWrite(m_device))
                return MethodResult.NO_MATCHING_TARGET;
        }
        byte[] bytes = action.buildPacket(m_device);
        if (bytes.length > 0)
        {
            sendPacket(action.buildPacket(m_device));
            return MethodResult.SUCCESS;
        }
        return MethodResult.INTERNAL_FAILURE;
    }

    final void clearCurrentSend() {
        m_send = null;
    }

    /**
     * A null listener leaves the previously stored one in place. Clearing m_unpairedConnection
     * makes the later connected event start pairing.
     */
    public final boolean connect(ConnectionFailListener connectionFailListener) {
        if( connectionFailListener != null )
        {
            m_connectionFailListener = connectionFailListener;
        }
        m_unpairedConnection = false;
        return connect_transport();
    }

    /**
     * Marks the connection as unpaired, so onTransportConnected adds no states and starts no
     * pairing; destroyer is handed to the subclass unchanged.
     */
    public final MethodResult connect_private(Runnable destroyer, ConnectionFailListener connectionFailListener)
    {
        if( connectionFailListener != null )
        {
            m_connectionFailListener = connectionFailListener;
        }
        m_unpairedConnection = true;
        return connect_transport_private(destroyer);
    }

    abstract boolean connect_transport();
    abstract MethodResult connect_transport_private(Runnable destroyer);

    final void dispatchConnectedEvent() {
        m_internalListener.onTransportConnected();
    }

    final void dispatchConnectionFailEvent(DeviceReconnectFilter.ConnectFailEvent e)
    {
        // Maps the BLE status to a GoIP status, and the new event raises the failure count.
        ConnectionFailListener.ConnectionFailEvent event = newFailEvent(ConnectionFailListener.Status.fromBle(e.status()));

        m_device.dispatchEvent(m_connectionFailListener, event);
    }

    final TransportListener.ReceiveResult dispatchDataReceivedEvent(byte[] data) {
        // The encryption layer turns raw bytes into calls on the internal listener; the returned
        // result tells the subclass whether more data must be read.
        return m_encryptionLayer.processReceivedData(data, m_internalListener);
    }

    final void dispatchDisconnectedEvent() {
        m_internalListener.onTransportDisconnected();
    }

    final void dispatchReadWriteFailEvent() {
        m_internalListener.onTransportReadWriteFail();
    }

    public final ConnectionFailListener getConnectionFailListener() {
        return m_connectionFailListener;
    }

    final GoIPDevice.Send getCurrentSend() {
        return m_send;
    }

    final GoIPDevice getDevice()
    {
        return m_device;
    }

    final P_GoIPEncryptionLayer getEncryptionLayer() {
        return m_encryptionLayer;
    }

    final int getInternalStateMask() {
        return m_transportStateManager.getMask();
    }

    final GoIPManager getManager()
    {
        return m_manager;
    }

    public final boolean hasPaired(String macAddress) {
        // A device counts as paired when the key store returns anything other than the NULL_KEY
        // constant for its address; the check compares references.
        return getManager().keyStore().getPublicKey(macAddress) != P_GoIPKeyStore.NULL_KEY;
    }

    final ConnectionFailListener.ConnectionFailEvent newFailEvent(ConnectionFailListener.Status status) {
        return new ConnectionFailListener.ConnectionFailEvent(m_device, status, getTransportType(), ++m_connectionFailureCount);
    }

    final void onConnectingOverall() {
        m_transportStateManager.add(CONNECTING_OVERALL);
        m_device.onConnectingOverall(this);
    }

    /**
     * The device may handle the failure; only when it returns false is the link disconnected and
     * the event sent, in that order, to the connection-fail listener.
     */
    final void onInitTxnFailed() {
        ConnectionFailListener.ConnectionFailEvent event = newFailEvent(ConnectionFailListener.Status.GOIP_INIT_TXN_FAILED);
        if( !m_device.onInitTxnFailed(this, event) )
        {
            disconnect();

            dispatchConnectionFailEvent(event);
        }
    }

    /**
     * A successful init clears earlier failures. If the device doesn't take the event, the manager
     * is told that this transport is connected.
     */
    final void onInitialized() {
        resetConnectFailCount();
        m_transportStateManager.add(INITIALIZED);

        if (!m_device.onInitialized(this)) {
            TransportDetectionListener.TransportDetectionEvent event = new TransportDetectionListener.TransportDetectionEvent(m_device, this);
            m_manager.handleTransportConnected(event);
        }
    }

    final void onPairing() {
        m_transportStateManager.add(PAIRING);

        m_device.onPairing(this);
    }

    /**
     * The pairing request is finished, so m_send is dropped. PAIRED must be added before discovery
     * is queued, since onUpdate_private releases queued requests only when both PAIRED and
     * CONNECTED are set. With a cached database and cacheServices on, discovery is skipped and
     * onServicesDiscovered runs with updateState false, so SERVICES_DISCOVERED is not added and
     * the device is not told again.
     */
    final void onPairingComplete(byte[] encryptedPacket) {
        m_send = null;
        m_encryptionLayer.onPairingComplete(encryptedPacket);
        m_transportStateManager
                .add(PAIRED)
                .remove(RECONNECTING);
        m_device.onPairingComplete(this);

        if (m_device.hasDatabase() && m_manager.getConfig().cacheServices) {
            onServicesDiscovered(null, false);
        } else {
            m_device.onDiscoveringServices(this);
            m_transportStateManager.add(DISCOVERING_SERVICES);
            sendViaQueue(new P_DiscoveryRequest(GoIPPacket.OPTION_INCLUDE_ALL), new P_DiscoveryListener() {
                @Override
                public void onEvent(P_DiscoveryResponse event) {
                    if (event.wasSuccess()) {
                        onServicesDiscovered(event.getDatabase(), true);
                    } else {
                        // A failed discovery goes to the device first; the connection-fail
                        // listener hears of it only if the device returns false.
                        ConnectionFailListener.ConnectionFailEvent e = newFailEvent(ConnectionFailListener.Status.fromGoipError(event.getError()));
                        if (!m_device.onServiceDiscoveryFailed(PA_GoIPTransport.this, e)) {
                            dispatchConnectionFailEvent(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same pattern as onInitTxnFailed: the device can take the failure, otherwise the link is
     * disconnected and a fail event built from the packet error is dispatched.
     */
    final void onPairingFailed(GoIPPacket.Error level) {
        if (!m_device.onPairingFailed(this, level)) {
            disconnect();

            ConnectionFailListener.ConnectionFailEvent e = newFailEvent(ConnectionFailListener.Status.fromGoipError(level));
            dispatchConnectionFailEvent(e);
        }
    }

    final void onProximityOutOfRange(GoIPPacket.Error reason) {
        m_device.onProximityOutOfRange(this, reason);
    }

    /**
     * updateState is false on the cached-database path, which skips marking discovery and telling
     * the device.
     */
    final void onServicesDiscovered(Set<GoIPAccessory> services, boolean updateState) {
        if (updateState) {
            m_transportStateManager.add(SERVICES_DISCOVERED);
            m_device.onServicesDiscovered(services);
        }
        // With neither an explicit transaction nor a factory, initialization completes at once.
        if (m_initTransaction == null && getManager().getConfig().defaultInitTxnFactory == null) {
            onInitialized();
        } else {
            m_transportStateManager.add(INITIALIZING);

            // An explicit transaction wins over the factory; when m_initTransaction is null the
            // check above guarantees the factory exists.
            m_currentInitTxn = m_initTransaction != null ? m_initTransaction : m_manager.getConfig().defaultInitTxnFactory.newInitTxn();
            if (m_currentInitTxn != null) {
                m_currentInitTxn.init(this);
                m_currentInitTxn.start_internal();
            } else {
                // Here the link is dropped whatever the device answers, and only the event
                // dispatch depends on its return value.
                disconnect();

                ConnectionFailListener.ConnectionFailEvent event = newFailEvent(ConnectionFailListener.Status.GOIP_INIT_TXN_CREATION_FAILED);
                if( !m_device.onInitTxnCreateFailed(this, event) )
                {
                    dispatchConnectionFailEvent(event);
                }
            }
        }
    }

    /**
     * Timeouts run first, so an expired head is dropped and processingSend cleared before the same
     * tick tries the next request. The result of performSend is not checked, so a request that
     * fails to send stays in flight until its timeout removes it.
     */
    final void onUpdate_private(long curTime) {
        checkPairingSendTimeOut(curTime);
        checkSendTimeOut(curTime);
        if (!processingSend && m_transportStateManager.is(PAIRED) && m_transportStateManager.is(CONNECTED))
        {
            Send send = initQueue.peekFirst();
            if (send != null)
            {
                processingSend = true;
                send.timeStamp(curTime);
                performSend(send.request());
            }
        }
        onUpdate(curTime);
    }

    /**
     * The request is stored even when not connected, in which case NOT_CONNECTED is returned and
     * nothing is sent; when connected it is sent at once, bypassing initQueue.
     */
    final MethodResult pairingSend(GoIPRequest action, ResponseListener callback) {
        prePairingSend(action, callback);
        m_send = new GoIPDevice.Send(action, callback);
        if (m_transportStateManager.is(CONNECTED)) {
            sendPacket(m_send.request().buildPacket(m_device));
            return MethodResult.SUCCESS;
        } else {
            return MethodResult.NOT_CONNECTED;
        }
    }

    final void resetConnectFailCount()
    {
        m_connectionFailureCount = 0;
    }

    /**
     * Nothing is sent if encryption yields null or no bytes; otherwise the subclass gets both the
     * encrypted bytes and the plain original.
     */
    final void sendPacket(byte[] data)
    {
        byte[] encrypted = m_encryptionLayer.encryptSend(data);
        if (encrypted != null && encrypted.length > 0) {
            send(encrypted, data);
        }
    }

    /**
     * SUCCESS means only that the enqueue was posted: the request joins initQueue later on the
     * update thread, and the callback fires when its response arrives or it times out.
     */
    final MethodResult sendViaQueue(GoIPRequest request, ResponseListener callback) {
        if (m_transportStateManager.is(DISCONNECTED)) {
            return MethodResult.NOT_CONNECTED;
        }

        MethodResult earlyOut = m_device.readWriteEarlyOutCheck(request);

        if (earlyOut != MethodResult.SUCCESS) {
            return earlyOut;
        }

        m_manager.postToUpdate(new Runnable() {
            @Override
            public void run() {
                initQueue.add(new Send(request, callback));
            }
        });

        return MethodResult.SUCCESS;
    }

    public final void setConnectionFailListener(ConnectionFailListener listener) {
        m_connectionFailListener = listener;
    }




    /**
     * Same as the one-argument newFailEvent, but also carries the packet error in the event.
     */
    final ConnectionFailListener.ConnectionFailEvent newFailEvent(ConnectionFailListener.Status status, GoIPPacket.Error error) {
        return new ConnectionFailListener.ConnectionFailEvent(m_device, status, getTransportType(), ++m_connectionFailureCount, error);
    }


    final void dispatchConnectionFailEvent(ConnectionFailListener.ConnectionFailEvent e)
    {
        m_device.dispatchEvent(m_connectionFailListener, e);
    }


    /**
     * Internal listener through which the transport reports its events to the device.
     */
    interface TransportListener {

        void onTransportConnected();
        void onTransportDisconnected();
        void onTransportReadWriteFail();
        ReceiveResult onTransportReceivedData(byte[] data);

        /**
         * Status of handling received data.
         */
        enum ReceiveResult {
            /**
             * The result of receiving data on a transport that ISN'T the currently paired transport for this instance of {@link GoIPDevice}
             */
            NOT_CURRENT_TRANSPORT,

            /**
             * The read data was NOT complete, meaning this read should be called again (as in MORE data is coming)
             */
            CONTINUE_READING,

            /**
             * Simple result means you've parsed at least 1 complete chunk of data for the given Packet type.
             */
            DONE_READING;

            /**
             * Lets a subclass loop while more bytes of the same message are expected.
             */
            boolean readMore() {
                return this == CONTINUE_READING;
            }
        }
    }




    /**
     * The default TransportListener, which turns link events into state changes, pairing and
     * response delivery.
     */
    private final class DeviceTransportListener implements TransportListener
    {

        /**
         * The request a completed response was last matched to, taken from initQueue or m_send.
         */
        private GoIPDevice.Send send;
        /**
         * Accumulates partial reads across calls through checkReceivedData until a message is
         * complete; a disconnect resets it.
         */
        private ReceivedInfo m_ReceivedInfo = null;

        @Override
        public final void onTransportConnected() {
            // A stale pairing request must not survive a reconnect. On paired connections the pair
            // manager is reset before the states are added. On BLE with proximity in use and no
            // pairing yet, AWAITING_PROXIMITY is added too, and the device hears of the connection
            // before pairing starts.
            m_send = null;

            if (!m_unpairedConnection) {
                m_pairMgr.onTransportDisconnect();

                m_transportStateManager.addAll(CONNECTED, PAIRING);

                if (m_device.usesProximity() && getTransportType() == GoIPTransportType.BLE ) {
                    if (!m_device.hasPaired())
                        m_transportStateManager.add(AWAITING_PROXIMITY);
                }

                m_device.onTransportConnected(PA_GoIPTransport.this);

                m_pairMgr.startPairing();
            }
        }

        @Override
        public final void onTransportDisconnected() {
            // Returns the transport to a clean slate: flags, pairing, encryption, state mask,
            // partial read and in-flight marker all reset before the device is told.
            m_unpairedConnection = false;
            m_pairMgr.onTransportDisconnect();
            m_encryptionLayer.onTransportDisconnected();
            m_transportStateManager.resetMask();
            m_ReceivedInfo = null;
            processingSend = false;

            m_device.onTransportDisconnected(PA_GoIPTransport.this);
        }

        @Override
        public final void onTransportReadWriteFail() {
            // Only logs an error if the failure arrives before pairing completes; the device is
            // told either way.
            if (!m_transportStateManager.is(PAIRED))
                getManager().getLogger().e("GoIPTransport", "Got transportReadWriteFail during pairing!");

            m_device.onTransportReadWriteFail(PA_GoIPTransport.this);
        }

        /**
         * Synchronized so that read chunks from separate calls don't interleave in m_ReceivedInfo.
         */
        @Override
        public final synchronized ReceiveResult onTransportReceivedData(byte[] data) {
            // Once initialized and not reconnecting, data goes to the device.
            // NOT_CURRENT_TRANSPORT is logged and turned into DONE_READING so the subclass stops
            // reading.
            if (m_transportStateManager.is(INITIALIZED) && !m_transportStateManager.is(RECONNECTING)) {
                ReceiveResult result = m_device.onTransportReceivedData(PA_GoIPTransport.this, data);
                if (result == ReceiveResult.NOT_CURRENT_TRANSPORT) {
                    getManager().getLogger().e("GoIPTransport", "Received data on transport type " + getTransportType() + " when it's already paired," +
                            " and NOT the current transport!");

                    return ReceiveResult.DONE_READING;
                }
                // A reply to a pending REMOVE_PAIRING request is also handed to that request's
                // listener as a RemovePairingResponse.
                if (m_send != null && m_send.request() != null && m_send.request().getType() == REMOVE_PAIRING)  {
                    GoIPListener response = m_send.listener();
                    if (response != null)
                        response.onEvent((RemovePairingResponse) m_device.buildResponsePacket(m_send.request().getType(), m_pairMgr, data));
                }
                return result;
            } else {
                // Before initialization, bytes are assembled here; CONTINUE_READING is returned
                // until a whole message is present.
                m_ReceivedInfo = GoIPDevice.checkReceivedData(m_ReceivedInfo, data);

                if (!m_ReceivedInfo.isDone)
                    return ReceiveResult.CONTINUE_READING;

                if (m_ReceivedInfo.isNotify) {
                    // Notifications on this transport are only logged, not dispatched.
                    m_device.getManager().getLogger().e("GoIPTransport", "Received GaTToIP notification on transport type " + getTransportType() + " when " +
                            "it's NOT the current transport!");

                } else {

                    // Once paired, a response consumes the head of initQueue; during pairing it
                    // answers m_send, which stays set.
                    if (m_transportStateManager.is(PAIRED)) {
                        send = initQueue.poll();
                    } else {
                        send = m_send;
                    }

                    if (send != null) {
                        byte[] dataForTuples = m_ReceivedInfo.m_buffer.bytesAndClear();
                        GoIPResponse response = m_device.buildResponsePacket(send.request().getType(), m_pairMgr, dataForTuples);
                        send.listener().onEvent(response);
                        // Clearing this lets onUpdate_private send the next queued request.
                        processingSend = false;
                    } else {
                        getManager().getLogger().e(getClass().getSimpleName(), "Send is null! Can't process received data!");
                    }
                }

                return ReceiveResult.DONE_READING;
            }
        }
    }
}
