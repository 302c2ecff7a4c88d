/*
 * Drives a product device through pairing over BLE and then a connection that ends on Wi-Fi,
 * exposing progress through two LiveData getters. An unpaired device starts in the Pairing phase
 * and a paired one in Connecting; bus events are routed by the current PairState to a pairing
 * handler or a connected handler. Once the device is initialized over BLE, the step asks for its
 * Wi-Fi config and then scans for the phone's network, moves the device to Wi-Fi, or stops on a
 * network mismatch. Failures are retried a few times through retryConnection, keeping the first
 * failure for reporting, before the step moves to a failure step.
 */
package com.miraro.connected.setup;

import static app.events.AppEvent.ON_UPDATE_EVENT;
import static com.cyritro.gattoip.ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED;
import static com.cyritro.gattoip.GoIPDeviceState.AWAITING_PROXIMITY;
import static com.cyritro.gattoip.GoIPDeviceState.CONNECTING_OVERALL;
import static com.cyritro.gattoip.GoIPDeviceState.DISCONNECTED;
import static com.cyritro.gattoip.GoIPDeviceState.DISCOVERING_SERVICES;
import static com.cyritro.gattoip.GoIPDeviceState.INITIALIZED;
import static com.cyritro.gattoip.GoIPDeviceState.PAIRED;
import static com.cyritro.gattoip.GoIPDeviceState.PAIRING;
import static com.cyritro.gattoip.GoIPDeviceState.RECONNECTING;
import static com.cyritro.gattoip.GoIPDeviceState.SERVICES_DISCOVERED;
import static com.cyritro.gattoip.GoIPTransportType.BLE;
import static com.cyritro.gattoip.GoIPTransportType.WIFI;
import static com.cyritro.gattoip.config.GoIPWifiStatus.CONFIGURED;
import static com.cyritro.gattoip.config.GoIPWifiStatus.JOINED;
import static com.cyritro.gattoip.config.GoIPWifiStatus.LINKUP;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.colors.ErrorCode;
import app.dialog.OneButtonDialog;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.provisioning.ConfigResponseException;
import app.provisioning.RetryHelper;

import com.cyritro.gattoip.ConnectionFailListener.ConnectionFailEvent;
import com.cyritro.gattoip.ConnectionFailListener.Status;
import com.cyritro.gattoip.DeviceStateListener.StateEvent;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.cyritro.gattoip.packet.GoIPPacket.Error;
import com.cyritro.gattoip.packet.WifiGetConfigListener;
import com.cyritro.gattoip.packet.WifiGetConfigRequest;
import com.cyritro.gattoip.packet.WifiGetConfigResponse;
import com.cyritro.gattoip.packet.WifiScanResultListener;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.NetworkMonitor;

import io.reactivex.disposables.Disposable;

public class PairAndConnectStep extends SetupFlow.SetupState<PairAndConnectStep.StepAction>
{

    /**
     * Back is the only user action, and it shows the cancel dialog instead of moving back.
     */
    enum StepAction
    {
        Back;
    }


    /**
     * Pairing covers the BLE bonding phase and Connecting everything after it; a null value means
     * no phase has been applied since entry or since a retry cleared it.
     */
    enum PairState
    {
        Pairing,
        Connecting;
    }


    /**
     * Set while the Wi-Fi config fetch in connectToDevice runs; during that time the connected
     * handler ignores connection-failure events and treats disconnects as no failure.
     */
    private boolean connectingInProgress = false;
    /**
     * True from the start of a Wi-Fi scan until a match, an error or a timeout handles it;
     * ON_UPDATE_EVENT uses it to end a scan that reports nothing, and the end of a reconnect
     * restarts a scan still marked pending.
     */
    private boolean scanPending = false;
    private long scanStartTime = 0;

    /**
     * Counts retries over both phases for the whole visit and is reset only in handleEnterState,
     * so at most three retries happen in total, not three per phase.
     */
    private int retryCount = 0;
    /**
     * The failure fields hold the first failure since the last phase change; applyPairingState
     * clears them whenever the phase changes.
     */
    private boolean failureRecorded = false;
    private ErrorCode failureReason = null;
    private ConnectionFailEvent failureEvent = null;
    private Error failureError = null;

    private final MutableLiveData<String> statusMessage = new MutableLiveData<>();
    private PairState previousState = null;
    private final MutableLiveData<PairState> stateLiveData = new MutableLiveData<>();


    public PairAndConnectStep(SetupFlow setupFlow)
    {
        super(setupFlow, new StateFlags(true, false, true, true));
    }


    /**
     * Runs on device state events while pairing; because applyPairingState skips its pairing
     * branch when the phase is already Pairing, this call always switches the step to Connecting.
     */
    private void retryIfPairing()
    {
        if (stateLiveData.getValue() == PairState.Pairing)
        {
            applyPairingState();
        }
    }


    private void applyPairingState()
    {
        ProductDevice device = getDevice();
        // The pairing branch runs only for an unpaired device whose phase is not yet Pairing, so
        // with the phase null at entry or after a retry, an unpaired device restarts pairing over
        // BLE.
        if (!device.hasPaired() && stateLiveData.getValue() != PairState.Pairing)
        {
            stateLiveData.setValue(PairState.Pairing);
            device.forceTransport(BLE);
            device.connect();
            // postValue delivers this message to observers on the main thread later, unlike the
            // setValue calls used for the other status messages.
            statusMessage.postValue("Pairing...");
        }
        else
        {
            // Every other case, including an unpaired device whose phase is already Pairing, moves
            // to Connecting.
            stateLiveData.setValue(PairState.Connecting);

            // Prefers the Wi-Fi transport when it is already active.
            if (device.isTransportActive(WIFI))
            {
                device.forceTransport(WIFI);
            }
            // A connect already in progress is not restarted; if it has already reached
            // INITIALIZED, the initialized handling runs here at once instead of waiting for a
            // state event.
            if (!device.isConnecting())
            {
                device.connect();
            }
            else if (device.isState(INITIALIZED))
            {
                onInitialized();
            }
        }
        // Example: phase Pairing, then a PAIRED event gives Connecting, which differs from
        // previousState Pairing, so the failure kept from pairing is dropped and Connecting
        // records its own.
        if (stateLiveData.getValue() != previousState)
        {
            failureRecorded = false;
            failureReason = null;
            failureEvent = null;
            failureError = null;
        }
        previousState = stateLiveData.getValue();
    }


    private void handleStateEvent(StateEvent event)
    {
        // A null event carries no transition, so the product's current state is polled instead,
        // using the same two rules.
        if (event != null)
        {
            if (event.didEnterAny(PAIRING, PAIRED, DISCOVERING_SERVICES, SERVICES_DISCOVERED, INITIALIZED))
            {
                retryIfPairing();
            }
            else if (event.didEnter(DISCONNECTED))
            {
                failWithReason(ErrorCode.ConnectionFail_ROGUE_DISCONNECT);
            }
        }
        else
        {
            if (getProduct().isAnyState(PAIRING, PAIRED, DISCOVERING_SERVICES, SERVICES_DISCOVERED, INITIALIZED))
            {
                retryIfPairing();
            }
            else if (getProduct().isState(DISCONNECTED))
            {
                failWithReason(ErrorCode.ConnectionFail_ROGUE_DISCONNECT);
            }
        }
    }


    /**
     * The reply is handled by checkWifiConfig through the listener; the device and context are
     * captured now, before the reply arrives.
     */
    private void requestWifiConfig()
    {
        WifiGetConfigRequest request = new WifiGetConfigRequest();
        ProductDevice device = getDevice();
        Context context = ActivityMain.getCurrentContext();
        device.sendRequest(request, (WifiGetConfigListener) response ->
            checkWifiConfig(device, context, response)
        );
    }


    private void startWifiScan()
    {
        Context context = ActivityMain.getCurrentContext();
        final ProductDevice device = getDevice();
        // The start time and the phone's SSID are taken before the scan starts; both the listener
        // and the ON_UPDATE_EVENT check measure the 30 second limit from this time.
        scanStartTime = System.currentTimeMillis();
        final String ssid = NetworkMonitor.getInstance(context).getSsid();
        scanPending = true;
        setStatus(AppUtils.getAppString(R.string.scanning_wifi));
        device.startWifiScan(new WifiScanResultListener()
        {
            // Lets one listener act on at most one outcome, even if more networks or an error
            // arrive after it has chosen.
            boolean handled = false;


            private void showNetworkList(final ProductDevice device)
            {
                device.stopWifiScan();
                owner.requestMoveTo(new WifiNetworkStep(owner), SetupFlow.Direction.Forward);
            }


            private void selectNetwork(WifiNetworkInfo info)
            {
                getSetupData().setWifiInfo(info);
                owner.requestMoveTo(new WifiPasswordStep(owner), SetupFlow.Direction.Forward);
            }


            private void showNetworkListOnTimeout(ProductDevice device)
            {
                device.stopWifiScan();
                owner.requestMoveTo(new WifiNetworkStep(owner), SetupFlow.Direction.Forward);
            }


            @Override
            public void onNetworkFound(WifiNetworkInfo info)
            {
                if (info == null)
                {
                    return;
                }
                if (!handled)
                {
                    // Only an exact match with the phone's current SSID is picked automatically;
                    // selectNetwork stores its info in the setup data before moving to
                    // WifiPasswordStep.
                    if (ssid.equals(info.getSsid()))
                    {
                        device.stopWifiScan();
                        scanPending = false;
                        handled = true;
                        owner.execIfCurrent(PairAndConnectStep.this, () -> selectNetwork(info));
                    }
                    // Give up on finding the phone's network after 30 seconds.
                    else if (scanStartTime + 30000L <= System.currentTimeMillis())
                    {
                        // Example: a start at 1000 ms and a network reported at 31000 ms give 1000
                        // + 30000 <= 31000, so the network list is shown. This check runs only
                        // when some network is reported; a scan that reports nothing is ended by
                        // the ON_UPDATE_EVENT check in handleConnectedEvent.
                        handled = true;
                        scanPending = false;
                        owner.execIfCurrent(PairAndConnectStep.this, () -> showNetworkListOnTimeout(device));
                    }
                }
            }


            @Override
            public void onError(Error error)
            {
                Logger.log("--==err - Got wifi scan error!  Error was :" + error);
                // Any scan error falls back to the manual network list.
                handled = true;
                scanPending = false;
                owner.execIfCurrent(PairAndConnectStep.this, () -> showNetworkList(device));
            }
        });
    }


    private void failConnection(ErrorCode reason, Error error)
    {
        // Handles failures in the connected phase; once retries run out, the step goes to
        // ProductHelpStep with the recorded reason and packet error.
        if (retryConnection(reason, error, null))
        {
            return;
        }
        owner.execIfCurrent(this, this::advanceToFailure);
    }


    private void advanceAfterPairing()
    {
        owner.execIfCurrent(this, this::advanceToSuccess);
    }


    /**
     * Returns true when a retry was started. With retryCount 0, 1 or 2 a retry happens and the
     * count rises; the fourth failure finds 3 and returns false, leaving the caller to give up.
     */
    private boolean retryConnection(ErrorCode errorCode, Error connectError, ConnectionFailEvent event)
    {
        Logger.logTagged("++--", "Pair and connect - retry error called " + errorCode + ", " + connectError + ", " + event + ".  " + retryCount);
        new Exception().printStackTrace();
        // Only the first failure is kept for reporting.
        if (!failureRecorded)
        {
            failureRecorded = true;
            this.failureReason = errorCode;
            this.failureError = connectError;
            this.failureEvent = event;
        }
        if (retryCount < 3)
        {
            retryCount++;
            ProductDevice device = getDevice();
            // A device still connecting is only disconnected, and no new attempt starts here;
            // otherwise the phase is cleared so applyPairingState picks Pairing or Connecting
            // again from the device's paired state.
            if (device.isConnecting())
            {
                device.disconnect();
            }
            else
            {
                stateLiveData.setValue(null);
                applyPairingState();
            }
            return true;
        }
        return false;
    }


    private void goBackFromWrongNetwork(View v)
    {
        owner.cancelSetup();
    }


    private void checkWifiConfig(ProductDevice device, Context context, WifiGetConfigResponse response)
    {
        // A response that is not a success is dropped without changing any state.
        if (response.wasSuccess())
        {
            // Scan for networks unless the device is already configured, joined and linked up.
            if (!response.isAll(CONFIGURED, JOINED, LINKUP))
            {
                startWifiScan();
            }
            else
            {
                // For a fully set-up device, its network must match the phone's, compared as exact
                // SSID strings.
                String deviceSsid = response.getSsid();
                String connectedSsid = NetworkMonitor.getInstance(ActivityMain.getCurrentContext()).getSsid();
                if (!connectedSsid.equals(deviceSsid))
                {
                    // On a mismatch the pairing is removed, and the dialog's button cancels the
                    // whole setup.
                    device.removePairing(null);
                    String title = context.getString(R.string.wrong_wifi_network_title);
                    String message = String.format(context.getString(R.string.wrong_wifi_network), deviceSsid, connectedSsid);
                    new OneButtonDialog(context, title, message, v -> goBackFromWrongNetwork(v));
                }
                else
                {
                    connectToDevice();
                }
            }
        }
    }


    private void advanceToFailure()
    {
        // Reports the first failure kept by retryConnection, which need not be the one that used
        // up the retries.
        getSetupData().setPairingFailure(failureReason, failureError);
        owner.requestMoveTo(new ProductHelpStep(owner), SetupFlow.Direction.Forward);
    }


    private void advanceToSuccess()
    {
        owner.requestMoveTo(new WifiSetupStep(owner), SetupFlow.Direction.Forward);
    }


    private void finishScanStep(ProductDevice device)
    {
        device.stopWifiScan();
        owner.requestMoveTo(new WifiNetworkStep(owner), SetupFlow.Direction.Forward);
    }


    private void advanceAfterFailure()
    {
        SetupFlow.SetupContext setupData = getSetupData();
        // A device that never paired, during a setup not marked as connecting, goes to
        // LedFlashingStep. Otherwise ProductHelpStep gets the first recorded reason, defaulting to
        // ConnectionFail_Unknown, plus the error of the recorded fail event if there is one.
        if (!getDevice().hasPaired() && !setupData.isConnecting())
        {
            owner.requestMoveTo(new LedFlashingStep(owner), SetupFlow.Direction.Forward);
        }
        else
        {
            ErrorCode code = failureReason == null ? ErrorCode.ConnectionFail_Unknown : failureReason;
            setupData.setPairingFailure(code, failureEvent != null ? failureEvent.error() : null);
            owner.requestMoveTo(new ProductHelpStep(owner), SetupFlow.Direction.Forward);
        }
    }


    private void handleConnectError(Throwable e)
    {
        // A config response that carries an IPv4 address counts as an invalid IP failure, while
        // one without an address is treated as success and advances to WifiSetupStep.
        if (e instanceof ConfigResponseException)
        {
            ConfigResponseException responseError = (ConfigResponseException) e;
            if (responseError.getResponse().getIp4Address() != null)
            {
                failConnection(ErrorCode.ConnectionFail_INVALID_IP, null);
            }
            else
            {
                advanceAfterPairing();
            }
        }
        else
        {
            failConnection(ErrorCode.ConnectionFail_Unknown, null);
        }
        connectingInProgress = false;
    }


    private boolean handleConnectedEvent(Event2 busEvent)
    {
        AppEvent appEvent = busEvent.getEnumOfType(AppEvent.class);
        DeviceEvent deviceEvent = busEvent.getEnumOfType(DeviceEvent.class);
        ProductDevice device = getDevice();
        // Device events count only when their ProductDevice parameter is this step's device,
        // compared by reference.
        if (deviceEvent != null && busEvent.getParamOfType(ProductDevice.class) == device)
        {
            switch (deviceEvent)
            {
                case CONNECTION_FAILED_EVENT:
                    ConnectionFailEvent event = (ConnectionFailEvent) busEvent.getParamOfType(ConnectionFailEvent.class);
                    // Out-of-range and already-connecting statuses are ignored, as is any failure
                    // while the Wi-Fi config fetch runs.
                    if (event.status() == Status.PAIRING_OUT_OF_RANGE || event.status() == ALREADY_CONNECTING_OR_CONNECTED || connectingInProgress)
                    {
                        break;
                    }
                    failConnection(ErrorCode.fromConnectionStatus(event.status()), event.error());
                    break;

                case STATE_EVENT:
                    StateEvent state = (StateEvent) busEvent.getParamOfType(StateEvent.class);
                    // Reconnect start and end are checked first as an else-if chain; the checks
                    // after it are independent, so one event can set several statuses in turn and
                    // the last one set wins.
                    if (state.didEnter(RECONNECTING))
                    {
                        setStatus(AppUtils.getAppString(R.string.reconnecting));
                    }
                    else if (state.didExit(RECONNECTING))
                    {
                        if (state.device().is(INITIALIZED))
                        {
                            // A scan cut off by a reconnect is restarted once the device is back
                            // and initialized, which also resets the scan start time.
                            if (scanPending)
                            {
                                startWifiScan();
                            }
                        }
                    }
                    else if (state.didEnter(CONNECTING_OVERALL))
                    {
                        setStatus(AppUtils.getAppString(R.string.connecting));
                    }
                    if (state.didEnter(AWAITING_PROXIMITY))
                    {
                        setStatus(AppUtils.getAppString(R.string.awaiting_proximity));
                    }
                    if (state.didEnter(PAIRING))
                    {
                        setStatus(AppUtils.getAppString(R.string.pairing));
                    }
                    if (state.didEnter(PAIRED))
                    {
                        setStatus(AppUtils.getAppString(R.string.paired));
                    }
                    if (state.didEnter(DISCOVERING_SERVICES))
                    {
                        setStatus(AppUtils.getAppString(R.string.discovering_services));
                    }
                    if (state.didEnter(SERVICES_DISCOVERED))
                    {
                        setStatus(AppUtils.getAppString(R.string.services_discovered));
                    }
                    if (state.didEnter(RECONNECTING))
                    {
                        setStatus(AppUtils.getAppString(R.string.reconnecting));
                    }
                    if (state.didEnter(INITIALIZED))
                    {
                        onInitialized();
                    }
                    else if (state.didEnter(DISCONNECTED))
                    {
                        // A disconnect counts as a failure only if no overall connect is under way
                        // and the Wi-Fi config fetch is not running.
                        if (!device.isState(CONNECTING_OVERALL) && !connectingInProgress)
                        {
                            setStatus(AppUtils.getAppString(R.string.disconnected));
                            failConnection(ErrorCode.ConnectionFail_ROGUE_DISCONNECT, Error.UNKNOWN_ERROR);
                        }
                    }
                    break;

                case SWITCHED_TRANSPORT:
                    GoIPTransportType from = (GoIPTransportType) busEvent.getParam(1);
                    GoIPTransportType to = (GoIPTransportType) busEvent.getParam(2);
                    // A move from BLE to Wi-Fi is the success signal of the connected phase.
                    if (from == BLE && to == WIFI)
                    {
                        advanceAfterPairing();
                        return true;
                    }
                    break;

                case BACKGROUND_TRANSPORT_CONNECT_FAILED:
                    event = (ConnectionFailEvent) busEvent.getParamOfType(ConnectionFailEvent.class);
                    // Only background failures of the Wi-Fi transport count.
                    if (event.transportType() == WIFI)
                    {
                        failConnection(ErrorCode.fromConnectionStatus(event.status()), event.error());
                    }
                    break;
            }
        }
        if (appEvent != null && appEvent == ON_UPDATE_EVENT)
        {
            // Example: scanStartTime 1000 and now 31000 give 30000, which meets the limit, so a
            // pending scan is ended and the network list shown.
            boolean timedOut = (System.currentTimeMillis() - scanStartTime >= 30000L);
            if (scanPending && timedOut)
            {
                scanPending = false;
                owner.execIfCurrent(PairAndConnectStep.this, () -> finishScanStep(device));
            }
        }
        // The connected handler reports every event as consumed, while the pairing handler never
        // does.
        return true;
    }


    private boolean handlePairingEvent(Event2 busEvent)
    {
        AppEvent appEvent = busEvent.getEnumOfType(AppEvent.class);
        DeviceEvent deviceEvent = busEvent.getEnumOfType(DeviceEvent.class);
        if (deviceEvent != null && busEvent.getParamOfType(ProductDevice.class) == getDevice())
        {
            switch (deviceEvent)
            {
                case CONNECTION_FAILED_EVENT:
                    ConnectionFailEvent failEvent = (ConnectionFailEvent) busEvent.getParamOfType(ConnectionFailEvent.class);
                    // Unlike the connected phase, there is no connectingInProgress check here, and
                    // failures go through failWithEvent, so running out of retries can lead to
                    // LedFlashingStep.
                    if (failEvent.status() == Status.PAIRING_OUT_OF_RANGE || failEvent.status() == ALREADY_CONNECTING_OR_CONNECTED)
                    {
                        break;
                    }
                    failWithEvent(ErrorCode.fromConnectionFailEvent(failEvent), failEvent);
                    break;

                case STATE_EVENT:
                    StateEvent stateEvent = (StateEvent) busEvent.getParamOfType(StateEvent.class);
                    Logger.log("Hold close got state event for device " +
                            getProduct().getCustomNameLiveData().getValue() + ": " +
                            stateEvent
                    );
                    handleStateEvent(stateEvent);
                    break;
            }
        }
        return false;
    }


    private void failWithReason(ErrorCode reason)
    {
        failWithEvent(reason, null);
    }


    private void failWithEvent(ErrorCode reason, ConnectionFailEvent event)
    {
        if (retryConnection(reason, null, event))
        {
            return;
        }
        owner.execIfCurrent(PairAndConnectStep.this, this::advanceAfterFailure);
    }


    private void onInitialized()
    {
        setStatus(AppUtils.getAppString(R.string.initialized));
        // If the device is already on Wi-Fi, the connect phase is done; over BLE the device is
        // first asked for its Wi-Fi config.
        if (getDevice().getTransportType() == WIFI)
        {
            advanceAfterPairing();
        }
        else
        {
            requestWifiConfig();
        }
    }


    private void setStatus(String status)
    {
        statusMessage.setValue(status);
    }


    private void connectToDevice()
    {
        // Set before the fetch, so failure and disconnect events raised meanwhile are filtered in
        // handleConnectedEvent.
        connectingInProgress = true;
        getDevice();

        // Request the product's Wi-Fi config with retries and pass the result to the product.
        AbstractDevice product = getProduct();
        // The fetch is retried through RetryHelper. On success the product switches to Wi-Fi at
        // the returned address, and the step completes on the later BLE-to-Wi-Fi
        // SWITCHED_TRANSPORT event. On error the step goes to handleConnectError.
        Disposable disposable =
                RetryHelper.withRetry(product.getConnection().fetchWifiConfig(), 15, 5000).subscribe(
                        result -> product.useWifiTransport(result.getAddress()),
                        error -> handleConnectError(error)
                );
        // The subscription is held in the inherited disposables collection.
        disposables.add(disposable);
    }


    @Override
    void onEnter()
    {
        DeviceManager.getInstance().stopScan();
        applyPairingState();
    }


    public LiveData<PairState> getStateLiveData()
    {
        return stateLiveData;
    }


    public LiveData<String> getStatusLiveData()
    {
        return statusMessage;
    }


    @Override
    void onStart()
    {
        screen = new FragmentPairAndConnect(this);
    }


    @Override
    protected void handleState(StepAction action, Object actionData, Object src)
    {
        switch (action)
        {
            case Back:
                owner.showCancelDialog();
                break;
        }
    }


    @Override
    boolean handleEnterState()
    {
        // Resets every field, including the retry count, so each entry starts with a fresh retry
        // budget and no phase; the step is always entered.
        connectingInProgress = false;
        scanPending = false;
        scanStartTime = 0;
        statusMessage.setValue("");
        stateLiveData.setValue(null);
        retryCount = 0;
        failureRecorded = false;
        failureReason = null;
        failureEvent = null;
        failureError = null;
        previousState = null;
        return true;
    }


    @Override
    protected boolean consumesEvent(Event2 busEvent)
    {
        // The PairState value picks the handler, and any value other than Pairing uses the
        // connected handler.
        switch (stateLiveData.getValue())
        {
            case Pairing:
                return handlePairingEvent(busEvent);
            default:
                return handleConnectedEvent(busEvent);
        }
    }


    @Override
    protected void onTimedOut()
    {
        setStatus(AppUtils.getAppString(R.string.disconnected));
        resetTimeout();
        // A timeout in Pairing goes through failWithEvent and may end at LedFlashingStep; a
        // timeout in Connecting goes through failConnection and ends at ProductHelpStep.
        switch (stateLiveData.getValue())
        {
            case Pairing:
                failWithEvent(ErrorCode.ConnectionFail_APP_TIMEOUT, null);
                break;
            default:
                failConnection(ErrorCode.ConnectionFail_APP_TIMEOUT, null);
                break;
        }
    }

}
