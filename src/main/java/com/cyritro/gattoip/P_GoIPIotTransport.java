/*
 * Carries device traffic over an IoT conduit through a sequenced messenger bound to a stored
 * ccid/pow pair. init_internal loads that pair and creates the messenger, either at once or when
 * the shared IoT controller reports ready. connect_transport then opens the conduit or, if IoT is
 * not ready, marks the connect as waiting. onUpdate runs the timers: it fails a pending connect
 * after iotConnectTimeout and an unanswered identity test after iotTestConnectionTimeout, and it
 * opens the conduit once a waiting connect finds IoT ready. Messenger callbacks report connect
 * only after an identity test gets a reply, retry drops during a connect up to two times, and
 * forward received bytes.
 */
package com.cyritro.gattoip;

import app.conduit.Ccid;
import app.conduit.CcidListener;
import app.conduit.IotDevice;
import app.conduit.IotService;
import app.conduit.ResultCode;
import app.conduit.SequencedMessenger;
import app.crypto.DerivedCoin;
import app.conduit.message.MutableBytes;

import com.cyritro.gattoip.packet.CommandRequest;
import com.cyritro.gattoip.packet.GetIdListener;
import com.cyritro.gattoip.packet.GetIdRequest;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.P_PairVerifyStartRequest;
import com.cyritro.gattoip.util.Percent;

import java.nio.charset.Charset;
import java.util.UUID;

public final class P_GoIPIotTransport extends PA_GoIPTransport
{
    private static final String TAG = "IoTTransport";
    private static final String IOT_REMOTE_ERROR = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n";
    private static final int MAX_RETRIES = 2;

    private final IotService mIotManager;
    /**
     * Null until init_internal runs, and if the controller is new, until its ready callback fires.
     */
    SequencedMessenger mMessenger;
    /**
     * Pairing entry loaded in init_internal: its ccid opens the conduit and its pow configures the
     * messenger.
     */
    private CcidListener.PairSlot ccidPair;
    private GoIPDevice mDevice;
    private UUID mIotDeviceId;
    /**
     * Retries used in the current connect; reset when a connect is reported and capped by
     * MAX_RETRIES.
     */
    private int curRetries;
    /**
     * True while a dropped connect is being retried, so onClosed reports no disconnect and
     * onConnect runs the identity test again.
     */
    private boolean retrying;
    /**
     * Set while waiting for any reply to the GetId probe; onUpdate times it out from
     * mTestExecuted.
     */
    private boolean testingConnection;

    private long mTestExecuted;
    /**
     * Allows a single resend of the last packet when the remote error reply arrives; cleared on
     * disconnect and on fresh connects.
     */
    private boolean mHaveRetriedIotRemoteError = false;
    private byte[] mLastData = null;
    private byte[] mLastRawData = null;
    /**
     * Start time of the pending connect, or -1 when no connect is being timed.
     */
    private long mConnectStart = -1;
    /**
     * Set when connect_transport ran before IoT was ready, so onUpdate opens the conduit later.
     */
    private boolean mWaitingForIoTReadiness = false;


    public P_GoIPIotTransport(IotService man)
    {
        mIotManager = man;
        testingConnection = false;
    }


    /**
     * Opens the conduit to the stored ccid and returns whether that succeeded; a missing ccid or a
     * failed open dispatches a native connection failure.
     */
    private boolean doConnectProcess()
    {
        if (ccidPair.ccid == null)
        {
            logger().e(TAG, "CCID IS NULL! CCID IS NULL! WARN THE MONKEYS!");
            dispatchConnectionFailEvent(newFailEvent(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED));
            return false;
        }

        Ccid ccid = new Ccid(ccidPair.ccid.getValue());
        ResultCode res = mMessenger.open(ccid);

        if (res != ResultCode.SUCCESS)
        {
            logger().e("IotTransport", "Failed to open conduit for IoT!");
            ConnectionFailListener.ConnectionFailEvent fail = newFailEvent(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED);
            dispatchConnectionFailEvent(fail);
        }
        else
        {
            logger().d("IotTransport", "Opened conduit for IoT successfully.");
        }

        return res == ResultCode.SUCCESS;
    }


    private GoIPLogger logger()
    {
        return getManager().getLogger();
    }


    /**
     * Starting the clock before the readiness check means the connect timeout also covers the wait
     * for IoT; the waiting case returns true and its outcome arrives through onUpdate.
     */
    @Override
    final boolean connect_transport()
    {
        mConnectStart = System.currentTimeMillis();

        if (getManager().isIoTReady() && mMessenger != null)
        {
            return doConnectProcess();
        }
        else
        {
            // waiting for the IoT connection to be ready
            mWaitingForIoTReadiness = true;
            return true;
        }
    }


    @Override
    public final MethodResult connect_transport_private(Runnable deferCallback)
    {
        // This transport does not use the deferred connect path.
        return MethodResult.INTERNAL_FAILURE;
    }


    @Override
    public final void disconnect()
    {
        // Probes first when the device is initialized, then calls start on the messenger and
        // allows one remote-error resend again.
        if (mMessenger != null)
        {
            if (mDevice.is(GoIPDeviceState.INITIALIZED))
            {
                mMessenger.sendProbe();
            }

            mMessenger.start();

            mHaveRetriedIotRemoteError = false;
        }
        else
        {
            getManager().getLogger().e("IoTTransport", "Messenger is null when trying to call disconnect.");
        }
    }


    @Override
    public final MethodResult getId(GetIdListener listener)
    {
        // Identity is asked for with a GetIdRequest packet from the messenger listener instead.
        return MethodResult.NOT_CONNECTED;
    }


    public SequencedMessenger getIotMessenger()
    {
        return mMessenger;
    }

    @Override
    public final int getMtu()
    {
        return 0;
    }


    @Override
    public final int getRssi()
    {
        // Fixed values, since this transport has no radio signal to measure.
        return 100;
    }

    @Override
    public final Percent getRssiPercent()
    {
        return Percent.HUNDRED;
    }


    @Override
    public final GoIPTransportType getTransportType()
    {
        return GoIPTransportType.IOT;
    }

    @Override
    public final MethodResult identify(IdentifyListener listener)
    {
        return MethodResult.NOT_CONNECTED;
    }


    @Override
    public final void init_internal(GoIPDevice dev)
    {
        mDevice = dev;
        // The device id is looked up from the pairing id, and the two together load the stored
        // entry.
        mIotDeviceId = mIotManager.findUuid(dev.getPairingId());

        // get the ccid/pow pair for communicating with
        // the device across the IoT network
        ccidPair = mIotManager.loadEntry(mIotDeviceId, mDevice.getPairingId());

        // When no shared controller exists yet, a new session creates it and the messenger is
        // built in the ready callback; otherwise it is built at once.
        if (getManager().getIotController() == null)
        {
            DerivedCoin coin = getManager().getIotManager().newSession(mIotDeviceId, mDevice.getPairingId());

            getManager().initIotController(ccidPair.ccid.getFirstByte(), coin, new IotDevice.ReadyListener() {
                @Override
                public void ready()
                {
                    mMessenger = new SequencedMessenger(getManager().getIotController(), ccidPair.pow);
                    mMessenger.setListener(new IotMessengerListener());
                }
            });
        }
        else
        {
            mMessenger = new SequencedMessenger(getManager().getIotController(), ccidPair.pow);
            mMessenger.setListener(new IotMessengerListener());
        }
    }


    final boolean isReady()
    {
        // Ready once a messenger exists and it has a node list.
        return mMessenger != null && mMessenger.getNodeList() != null;
    }


    @Override
    public void onUpdate(long curTime)
    {
        // Example: with a test started at 1000 and a timeout of 5000, a tick at 6001 disconnects
        // and reports TIMED_OUT, but a tick at 6000 does not.
        if (testingConnection && mTestExecuted + getManager().getConfig().iotTestConnectionTimeout < curTime)
        {
            testingConnection = false;
            disconnect();
            ConnectionFailListener.ConnectionFailEvent fail = newFailEvent(ConnectionFailListener.Status.TIMED_OUT);
            dispatchConnectionFailEvent(fail);
        }

        if (mConnectStart != -1)
        {
            // Reaching the initialized state ends the timing; otherwise the connect times out or,
            // if it was waiting, opens the conduit once IoT and the node list are ready.
            if (mDevice.is(GoIPDeviceState.INITIALIZED))
            {
                mConnectStart = -1;
            }
            else if (mConnectStart + getManager().getConfig().iotConnectTimeout <= curTime)
            {
                mConnectStart = -1;
                disconnect();
                ConnectionFailListener.ConnectionFailEvent fail;
                // The status tells an expired connect apart from IoT that never became ready.
                if (getManager().isIoTReady())
                {
                    fail = newFailEvent(ConnectionFailListener.Status.TIMED_OUT);
                }
                else
                {
                    fail = newFailEvent(ConnectionFailListener.Status.IOT_NOT_READY);
                }
                dispatchConnectionFailEvent(fail);
            }
            else if (mWaitingForIoTReadiness && getManager().isIoTReady() && mMessenger != null && mMessenger.getNodeList() != null)
            {
                // update this now
                mConnectStart = System.currentTimeMillis();
                // The waiting flag is cleared below whether or not the open succeeded, so the
                // delayed open runs once per connect.
                if (!doConnectProcess())
                {
                    ConnectionFailListener.ConnectionFailEvent fail = newFailEvent(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED);
                    dispatchConnectionFailEvent(fail);
                }
                mWaitingForIoTReadiness = false;
            }
        }
    }


    @Override
    public final void send(byte[] data, byte[] rawData)
    {
        // Kept for the single resend after a remote error; a failed send posts an error mapped
        // from the result code and is not retried.
        mLastData = data;
        mLastRawData = rawData;

        MutableBytes buf = new MutableBytes(data);
        ResultCode res = mMessenger.sendMessage(buf);
        if (res == ResultCode.SUCCESS)
        {
            logger().d("IotTransport", "Successfully sent " + data.length + " bytes over IoT.");
        }
        else
        {
            getManager().postError(GoIPError.fromIotError(res), "Failed to send " + data.length + " bytes over IoT.");
            logger().e("IotTransport", "Failed to send " + data.length + " bytes over IoT. Got error " + res.name());
        }
    }


    @Override
    public final int getStateMask()
    {
        return 0;
    }


    @Override
    public final boolean isNull()
    {
        return false;
    }


    /**
     * Handles conduit events from the messenger and shares the outer transport's retry and test
     * flags.
     */
    private final class IotMessengerListener implements SequencedMessenger.MessengerListener {
        /**
         * Any reply during the test counts as success: its bytes are not inspected before the
         * connected event is dispatched.
         */
        private void checkReceivedData(final byte[] buf) {
            testingConnection = false;
            dispatchConnectedEvent();
        }

        private void tryGettingId() {
            // Starts the clock for iotTestConnectionTimeout and sends a GetId packet through
            // sendPacket.
            mTestExecuted = System.currentTimeMillis();
            testingConnection = true;
            CommandRequest cmd = new GetIdRequest();
            sendPacket(cmd.buildPacket(mDevice));
        }

        @Override
        public void onClosed() {
            logger().w(TAG, String.format("IoT Conduit for device '%s' closed!", mDevice.getName()));
            // While a retry is underway, the conduit closing is part of the retry and is not
            // reported.
            if (!retrying) {
                mHaveRetriedIotRemoteError = false;
                dispatchDisconnectedEvent();
            }
        }

        @Override
        public ResultCode onConnect() {
            // don't report this yet if we're retrying, gotta test
            if (!mDevice.is(GoIPDeviceState.CONNECTED) || retrying) {
                // A connect on a device already connected is ignored unless it ends a retry;
                // otherwise retry state resets and connected is reported only after the identity
                // test gets a reply.
                mHaveRetriedIotRemoteError = false;
                curRetries = 0;
                retrying = false;
                logger().d(TAG, String.format("Device %s reported connected state via IoT. Testing now...", mDevice.getName()));
                tryGettingId();
            }

            return ResultCode.SUCCESS;
        }

        @Override
        public void onControl(int code) {
            logger().d(TAG, String.format("Received control event for device '%s': %d", mDevice.getName(), code));
        }

        @Override
        public void onDisconnect() {
            logger().d(TAG, String.format("IoT conduit disconnected from device '%s'", mDevice.getName()));

            // Outside a connect, a drop only tears down the conduit.
            if (mDevice.is(GoIPDeviceState.CONNECTING_OVERALL)) {
                // Example: with MAX_RETRIES at 2, the first two drops during a connect retry and
                // the third reports NATIVE_CONNECTION_FAILED.
                if (curRetries >= MAX_RETRIES) {
                    mHaveRetriedIotRemoteError = false;
                    retrying = false;
                } else {
                    retrying = true;
                    curRetries++;
                    disconnect();
                    logger().d(TAG, "Connection failed, retrying now...");
                    // connect_transport restarts the connect timer, so each retry gets a full
                    // iotConnectTimeout.
                    connect_transport();
                    return;
                }

                ConnectionFailListener.ConnectionFailEvent event = newFailEvent(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED);
                dispatchConnectionFailEvent(event);
            } else {
                disconnect();
            }
        }

        @Override
        public ResultCode onReceive(MutableBytes buf) {
            // During the identity test the first reply is used as the test result and is not
            // passed on.
            if (testingConnection) {
                checkReceivedData(buf.getBytes());
                return ResultCode.SUCCESS;
            }

            logger().d(TAG, String.format("Received %d bytes from device '%s' via IoT conduit.", buf.getLength(), mDevice.getName()));
            String msg = new String(buf.getBytes(), Charset.forName("UTF-8"));
            // Only a payload equal to the whole fixed 400 reply text counts as the remote error.
            if (msg.equals(IOT_REMOTE_ERROR)) {
                logger().e(TAG, "Got remote IoT Error! Disconnecting session.");
                // Resends once, and only while connecting with a pair-verify start as the pending
                // request in m_send; any other case disconnects.
                if (mDevice.is(GoIPDeviceState.CONNECTING_OVERALL) && mLastData != null
                        && m_send.request() instanceof P_PairVerifyStartRequest && !mHaveRetriedIotRemoteError)
                {
                    send(mLastData, mLastRawData);
                    mHaveRetriedIotRemoteError = true;
                }
                else
                {
                    disconnect();
                }
            } else {
                dispatchDataReceivedEvent(buf.getBytes());
            }

            return ResultCode.SUCCESS;
        }
    }
}
