/*
 * Writes the setup context's Wi-Fi credentials to each distinct product connection, one device at
 * a time. handleEnterState builds the pending queue and a per-device status list and decides rewac
 * mode. onEnter then calls startSetup, which takes the next device, connects or rescans if it is
 * unreachable, and once it is reachable either connects over Wi-Fi or writes the configuration
 * after a one-second delay. Provisioning stages return through postWifiEvent to handleWifiEvent.
 * Errors pass through reportStatus to handleConnectResult, which picks a dialog. When the queue
 * empties, finishCurrentDevice shows a summary, and one second later the flow advances.
 */
package com.miraro.connected.setup;

import android.os.Handler;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.analytics.AnalyticsLogger;
import app.dialog.OneButtonDialog;
import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.eventbus.Event2;
import app.colors.ErrorCode;
import app.provisioning.ConfigResponseException;
import app.provisioning.ProvisionException;
import app.provisioning.ProvisionStage;
import app.provisioning.ProvisionStep;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.packet.WifiSetConfigRequest;
import com.cyritro.sweetblue.utils.Utils;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.NetworkMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiSetupStep extends SetupFlow.SetupState<WifiSetupStep.WifiSetupAction> {

    enum WifiSetupAction {
        Back
    }

    /**
     * Set by showWifiError. While it is true, a NETWORK_CHANGE to the configured SSID clears it
     * and reconnects over Wi-Fi.
     */
    private boolean waitingForNetworkChange = false;
    /**
     * Recreated in handleEnterState. It carries the delayed posts: 1000 ms before writing config
     * or finishing, and 2000 ms before the problem dialog.
     */
    private Handler handler = new Handler();
    /**
     * Stops startSetup from running the configuration part twice for one device, for example when
     * a second INITIALIZED state event arrives. finishCurrentDevice resets it before moving to the
     * next device.
     */
    private boolean setupStarted = false;
    /**
     * True when the setup mode is ReWacIndividualProduct or HomeWifiMigration. It switches to
     * provisionWifi, to BLE rescans for unreachable devices, and to per-device completion on
     * FINISHED.
     */
    private boolean rewacMode = false;
    private final MutableLiveData<String> statusMessage = new MutableLiveData<>();

    /**
     * FIFO queue. startSetup takes the head into currentDevice. The other two lists only count and
     * record outcomes.
     */
    private List<ProductDevice> pendingDevices = new ArrayList<>();
    private List<ProductDevice> failedDevices = new ArrayList<>();
    private List<ProductDevice> succeededDevices = new ArrayList<>();

    /**
     * Always holds the same statusList instance, whose rows are changed in place and then
     * re-posted.
     */
    private final MutableLiveData<List<ProductWifiStatus>> deviceStatuses = new MutableLiveData<>();
    private List<ProductWifiStatus> statusList = new ArrayList<>();

    /**
     * Keyed by connection. It also de-duplicates products that share a connection, so such
     * products get one row and one write.
     */
    private Map<ProductDevice, ProductWifiStatus> statusByDevice = new HashMap<>();

    /**
     * Null between devices. startSetup pulls a new one only when it is null, so re-entry continues
     * with the same device.
     */
    private ProductDevice currentDevice = null;

    /**
     * One row per distinct connection. Its stage moves from Pending through Connecting,
     * WritingConfiguration and Verifying to Success or Failure.
     */
    public static class ProductWifiStatus {
        enum WifiStatusStage {
            Pending,
            Connecting,
            WritingConfiguration,
            Verifying,
            Success,
            Failure,
        }

        AbstractDevice product;
        WifiStatusStage stage;

        @Override
        public String toString() {
            // Reads the name LiveData's current value, which may still be null when it has not
            // been set.
            String ret = product.getCustomNameLiveData().getValue() + " -> ";
            return ret + stage;
        }
    }

    public WifiSetupStep(SetupFlow controller) {
        super(controller, StateFlags.Configuring);
        extendTimeout(15000L);
    }

    /**
     * Shows the completion status, then calls goToFinished 1000 ms later. It is reached after the
     * summary, from the Wi-Fi connect callback, and from a BLE-to-WIFI transport switch.
     */
    private void onSetupComplete() {
        showStatus(AppUtils.getAppString(R.string.connecting_wifi_setup_complete));
        handler.postDelayed(this::goToFinished, 1000L);
    }

    private void showStatusResource(int resourceId) {
        showStatus(AppUtils.getAppString(resourceId));
    }

    private void showStatus(String message) {
        reportStatus(message, false, ProvisionStage.SET_CONFIG);
    }

    /**
     * Every report, including a plain status, ends in handleConnectResult on the main thread. It
     * runs directly when already on that thread and otherwise goes through the handler. Non-errors
     * return there at once.
     */
    private void reportStatus(String message, final boolean isError, final ProvisionStage stage) {
        statusMessage.postValue(message);
        if(isError) Logger.log("err");
        Runnable runner =  () -> postConnectResult(isError, stage, message);
        if (Utils.isOnMainThread()) runner.run();
        else handler.post(runner);
    }

    private void startSetup() {
        Logger.log("++-- startSetup called");
        SetupFlow.SetupContext data = getSetupData();

        // Keeps the in-progress device when startSetup is called again for it, for example from a
        // STATE_EVENT after connecting.
        if (currentDevice == null) {
            currentDevice = pendingDevices.get(0);
            pendingDevices.remove(0);
        }

        ProductDevice device = currentDevice;

        // An unreachable device gets no config yet. In rewac mode it is forgotten, BLE is allowed,
        // a scan starts and a timeout is armed. Otherwise connect() is called. Either way, the
        // later INITIALIZED state event calls startSetup again.
        if (!device.isReachable()) {
            updateDeviceStatus(device, ProductWifiStatus.WifiStatusStage.Connecting);

            if (rewacMode) {
                Logger.log("++-- startSetup is doing BLE switch since we are in rewac mode and unreachable " + device.getGoIPDevice());
                device.forgetDevice();
                device.setBleAllowed(true);
                DeviceManager.getInstance().startBluetoothScan();
                setTimeoutOn(currentDevice);
            } else {
                Logger.log("++-- startSetup is calling connect since device is not reachable " + device.getGoIPDevice());
                device.connect();
            }

            return;
        }

        Logger.log("++-- startSetup is skipping connect since device is reachable " + device.getGoIPDevice() + " on transport type " + device.getGoIPDevice().getTransportType());

        if (setupStarted) {
            Logger.log("++-- startSetup is BAILING OUT since we already started setup");
            return;
        } else {
            setupStarted = true;
        }

        if (device.isScanningWifi()) {
            device.stopWifiScan();
        }

        // If Wi-Fi transport is already active outside rewac mode, no config is written. The code
        // connects over Wi-Fi unless a connection is in progress, in which case it completes
        // directly.
        if (!rewacMode && device.isTransportActive(GoIPTransportType.WIFI)) {
            if (!device.isConnecting()) connectViaWifi();
            else onSetupComplete();
        } else {
            showStatus(AppUtils.getFormattedString(R.string.connecting_to_wifi, data.getWifiInfo().getSsid()));
            // The write waits 1000 ms after the connecting-to-SSID status is shown.
            handler.postDelayed(() -> postWriteConfig(device, data), 1000L);
        }
    }

    private void connectViaWifi() {
        showStatusResource(R.string.connecting_via_wifi);
        // onSetupComplete is passed as the connect callback, so success goes straight to the
        // finishing path.
        currentDevice.connect(this::onSetupComplete);
    }

    /**
     * Records the outcome and updates the row. If devices remain it starts the next one, otherwise
     * it builds a summary dialog and finishes.
     */
    private void finishCurrentDevice(boolean succeeded) {
        if (succeeded) {
            succeededDevices.add(currentDevice);
        } else {
            failedDevices.add(currentDevice);
        }

        updateDeviceStatus(currentDevice, succeeded ? ProductWifiStatus.WifiStatusStage.Success : ProductWifiStatus.WifiStatusStage.Failure);
        currentDevice = null;

        if (pendingDevices.size() < 1) {
            try {
                int failedCount = failedDevices.size();
                int successCount = succeededDevices.size();
                final String ssid = getSetupData().getWifiInfo().getSsid();

                String message;

                // Example: three devices with two successes and one failure give the mixed
                // message. Names are joined from statusList, and any row not marked Success, even
                // Pending, counts as failed. All failed gives the generic error with the
                // WifiConfig_Unknown display code. Zero failed and one success uses getProduct()'s
                // name.
                if (failedCount > 0) {
                    if (successCount < 1) {
                        message = String.format(AppUtils.getAppString(R.string.change_wifi_network_error), ErrorCode.WifiConfig_Unknown.getDisplayCode());
                    } else {
                        String successString = "";
                        String failedString = "";

                        for (ProductWifiStatus status : statusList) {
                            AbstractDevice product = status.product;
                            if (status.stage == ProductWifiStatus.WifiStatusStage.Success) {
                                if (successString.length() > 0) {
                                    successString += ", ";
                                }

                                successString += product.getCustomNameLiveData().getValue();
                            } else {
                                if (failedString.length() > 0) {
                                    failedString += ", ";
                                }

                                failedString += product.getCustomNameLiveData().getValue();
                            }
                        }

                        message = String.format(AppUtils.getAppString(R.string.change_wifi_network_multiple_mixed_outcome), successString, ssid, failedString);
                    }
                } else {
                    if (successCount > 1) {
                        message = String.format(AppUtils.getAppString(R.string.change_wifi_network_multiple_success), ssid);
                    } else {
                        String productName = getProduct().getCustomNameLiveData().getValue();
                        message = String.format(AppUtils.getAppString(R.string.change_wifi_network_success), productName, ssid);
                    }
                }

                new OneButtonDialog(ActivityMain.getCurrentContext(), R.string.change_wifi_network,
                        message, null);
            } catch (Exception e) {
                Logger.log("whoops " + e);
            }

            onSetupComplete();
        } else {
            Logger.log("Finished rewac on product, moving to next...");
            currentDevice = null;
            // Reset so that the next device passes the setupStarted guard in startSetup.
            setupStarted = false;
            startSetup();
        }
    }

    /**
     * Maps an error to a stage. A ProvisionException carries its own step. A
     * ConfigResponseException is treated as GET_IP_ADDRESS. Anything else, including null, is
     * treated as JOIN_NETWORK.
     */
    private void handleSetupError(Throwable error) {
        if (error instanceof ProvisionException) {
            ProvisionStep step = ((ProvisionException)error).getStep();
            postWifiEvent(step);
        } else if (error instanceof ConfigResponseException) {
            postWifiEvent(new ProvisionStep(ProvisionStage.GET_IP_ADDRESS));
        } else {
            postWifiEvent(new ProvisionStep(ProvisionStage.JOIN_NETWORK));
        }
    }

    private void postWifiEvent(ProvisionStep step) {
        owner.execIfCurrent(this, () -> handleWifiEvent(step));
    }

    private void handleWifiEvent(ProvisionStep step) {
        final ProvisionStage stage = step.stage;
        final boolean success = step.success;
        final ErrorCode errorCode = ErrorCode.fromWifiCommand(stage);

        Logger.log("++-- Wifi setup event " + step + " and rewac " + rewacMode);
        Logger.log("++-- stage " + stage + "    success " + success + "    ec " + errorCode);

        // Depends on ProvisionStage declaration order: any successful stage declared after
        // REBOOT_DEVICE marks the row as Verifying.
        if (success && stage.ordinal() > ProvisionStage.REBOOT_DEVICE.ordinal()) {
            updateDeviceStatus(currentDevice, ProductWifiStatus.WifiStatusStage.Verifying);
        }

        // A successful stage shows a status message. A failed stage goes out as an error carrying
        // that stage, and handleConnectResult uses the stage to choose the dialog. FINISHED
        // finishes the device only in rewac mode. Otherwise completion comes from the
        // SWITCHED_TRANSPORT event.
        switch (stage) {
            case SET_CONFIG:
                if (success) {
                    showStatusResource(R.string.connecting_set_wifi_config_success);
                } else {
                    reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_SET_CONFIG, errorCode), true, ProvisionStage.SET_CONFIG);
                }
                break;

            case REBOOT_DEVICE:
                if (success) {
                    showStatusResource(R.string.connecting_reboot_success);
                } else {
                    reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_REBOOT_DEVICE, errorCode), true, ProvisionStage.REBOOT_DEVICE);
                }
                break;

            case CONNECT_BLE:
                if (success) {
                    showStatusResource(R.string.connecting_ble_success);
                } else {
                    reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_CONNECT_BLE, errorCode), true, ProvisionStage.CONNECT_BLE);
                }
                break;

            case JOIN_NETWORK:
                if (success) {
                    showStatusResource(R.string.connecting_join_network_success);
                } else {
                    reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_JOIN_NETWORK, errorCode), true, ProvisionStage.JOIN_NETWORK);
                }
                break;

            case GET_IP_ADDRESS:
                if (success) {
                    showStatusResource(R.string.connecting_get_ip_success);
                } else {
                    reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_GET_IP_ADDRESS, errorCode), true, ProvisionStage.GET_IP_ADDRESS);
                }
                break;

            case FINISHED:
                if (rewacMode) {
                    finishCurrentDevice(true);
                }
                break;
        }
    }

    private void finishFlow() {
        // The AfterProductWACd stage is queued before the forward move, so the flow sees it on the
        // move.
        owner.queueStage(SetupFlow.StageEvent.AfterProductWACd);
        owner.requestMove(SetupFlow.Direction.Forward);
    }

    private void goToFinished() {
        owner.execIfCurrent(this, this::finishFlow);
    }

    /**
     * Retrying from the Wi-Fi error dialog records a CONNECT_WIFI failure and opens contact
     * support rather than rewriting the config.
     */
    private void onErrorRetry(View view) {
        owner.execIfCurrent(this, this::proceedToNextStep);
    }

    private void closeErrorDialog() {
        owner.requestMove(SetupFlow.Direction.Backward);
    }

    private void onErrorDismiss(View view) {
        owner.execIfCurrent(this, this::closeErrorDialog);
    }

    /**
     * Disconnects the current device first. Whether the phone's SSID equals the configured one
     * picks the title and message. The mismatch message shows the configured SSID, then the
     * phone's SSID. Arming waitingForNetworkChange lets a later switch to the right network
     * reconnect without the dialog.
     */
    private void showWifiError(boolean actualNetworkMatched, SetupFlow.SetupContext data, ProductDevice device) {
        currentDevice.disconnect();
        String title = AppUtils.getAppString(actualNetworkMatched ?
                R.string.wifi_connect_error_title
                : R.string.mismatched_wifi_network_title);
        String message = actualNetworkMatched ?
                AppUtils.getAppString(R.string.wifi_connect_error_message)
                : String.format(AppUtils.getAppString(R.string.mismatched_wifi_message),
                data.getWifiInfo().getSsid(),
                NetworkMonitor.getInstance(ActivityMain.getCurrentContext()).getSsid());

        if (actualNetworkMatched) {
            String ipAddress = device.getIpAddress();
            // A null IP address is logged as the "<unknown>" placeholder.
            AnalyticsLogger.logIpFirmware(ipAddress == null ? "<unknown>" : ipAddress, device.getFirmwareVersion());
        } else {
            AnalyticsLogger.trackSwipe();
        }

        waitingForNetworkChange = true;

        TwoButtonDialog dlg = new TwoButtonDialog(ActivityMain.getCurrentContext(), title,
                message, this::onErrorDismiss, this::onErrorRetry);
        // The dialog's cancel text reads as contact support and its OK text reads as back.
        dlg.withCancelText(AppUtils.getAppString(R.string.wifi_connect_error_contact_support));
        dlg.withOkText(AppUtils.getAppString(R.string.back));
    }

    private void postWifiError(boolean actualNetworkMatched, SetupFlow.SetupContext data, ProductDevice device) {
        owner.execIfCurrent(this, () -> showWifiError(actualNetworkMatched, data, device));
    }


    /**
     * Non-errors stop here. In rewac mode, once one device has succeeded, an error simply fails
     * the current device and moves on. Otherwise a CONNECT_WIFI error compares SSIDs and posts the
     * Wi-Fi error dialog. Any other stage shows the problem dialog after 2000 ms.
     */
    private void handleConnectResult(boolean isError, final ProvisionStage stage) {
        // Captured now, so a delayed dialog refers to the device that failed even if currentDevice
        // changes first.
        ProductDevice device = currentDevice;
        final SetupFlow.SetupContext data = getSetupData();

        if (!isError) return;

        if (rewacMode) {
            if (succeededDevices.size() > 0) { // mark as finished and advance to the next
                finishCurrentDevice(false);
                return;
            }
        }

        if (stage != ProvisionStage.CONNECT_WIFI) {
            handler.postDelayed(() -> postProblem(stage, device), 2000L);
        } else {
            boolean actualNetworkMatched =
                    AppUtils.equalsNullSafe(getSetupData().getWifiInfo().getSsid(),
                            NetworkMonitor.getInstance(ActivityMain.getCurrentContext()).getSsid());
            handler.post(() -> postWifiError(actualNetworkMatched, data, device));
        }
    }

    private void postConnectResult(boolean isError, final ProvisionStage stage, String message) {
        owner.execIfCurrent(this, () -> handleConnectResult(isError, stage));

        // Logged after handleConnectResult is queued.
        Logger.log(message);
    }

    private void onRetryWifiConfig(View view) {
        WifiSetConfigRequest req = new WifiSetConfigRequest("", GoIPWifiSecurity.OPEN, "");
        currentDevice.sendRequest(req, null);
    }

    /**
     * For GET_IP_ADDRESS with a reachable device, the device is rebooted and disconnected when the
     * reboot responds. The dialog is created and then the flow is immediately asked to move
     * backward.
     */
    private void showProblemDialog(ProvisionStage stage, ProductDevice device) {
        int msgId;

        if (stage == ProvisionStage.GET_IP_ADDRESS) {
            msgId = R.string.problem_connecting_to_wifi_address;

            if (device.isReachable()) {
                GoIPDevice goIPDevice = device.getGoIPDevice();

                if (goIPDevice != null) {
                    goIPDevice.reboot(response -> device.disconnect());
                }
            }

        } else {
            msgId = R.string.problem_connecting_to_wifi;
        }

        new OneButtonDialog(ActivityMain.getCurrentContext(), R.string.problem_connecting_to_wifi_title,
                msgId, this::onRetryWifiConfig);

        owner.requestMove(SetupFlow.Direction.Backward);
    }

    private void postProblem(ProvisionStage stage, ProductDevice device) {
        owner.execIfCurrent(this, () -> showProblemDialog(stage, device));
    }

    private void proceedToNextStep() {
        getSetupData().setPairingFailure(ErrorCode.WifiConfig_CONNECT_WIFI, null);
        owner.requestMoveTo(new ContactSupportController(owner), SetupFlow.Direction.Forward);
    }

    /**
     * Rewac mode uses provisionWifi; otherwise configureWifi. Provisioning events go to
     * postWifiEvent, and errors go to handleSetupError.
     */
    private void writeConfiguration(ProductDevice device, final SetupFlow.SetupContext data) {
        try {
            updateDeviceStatus(device, ProductWifiStatus.WifiStatusStage.WritingConfiguration);

            // The request goes to currentDevice, while the parameter only chooses the status row.
            // Both are the same device when this is called from startSetup.
            io.reactivex.Observable<ProvisionStep> events = rewacMode
                    ? currentDevice.provisionWifi(data.getWifiInfo(), data.getWifiPassword())
                    : currentDevice.configureWifi(data.getWifiInfo(), data.getWifiPassword());

            // Kept in the inherited disposables. Each emitted step goes to postWifiEvent, and
            // errors go to handleSetupError.
            disposables.add(events.subscribe(
                    this::postWifiEvent,
                    this::handleSetupError)
            );
        } catch (Exception error) {
            // A synchronous failure is mapped by its cause. A null cause ends in the JOIN_NETWORK
            // branch.
            handleSetupError(error.getCause());
        }
    }

    private void postWriteConfig(ProductDevice device, final SetupFlow.SetupContext data) {
        owner.execIfCurrent(this, () -> writeConfiguration(device, data));
    }

    @Override
    void onEnter() {
        startSetup();
    }

    @Override
    protected void handleState(WifiSetupAction action, Object data, Object extraData) {

        switch (action) {
            case Back:
                owner.execIfCurrent(this, owner::showCancelDialog);
                break;
        }
    }

    /**
     * Does nothing for a device without a row, and posts the same list instance again.
     */
    protected void updateDeviceStatus(ProductDevice device, ProductWifiStatus.WifiStatusStage stage) {
        ProductWifiStatus status = statusByDevice.get(device);

        if(status == null) return;

        status.stage = stage;
        deviceStatuses.postValue(statusList);
    }

    public boolean isRewacMode() {
        return rewacMode;
    }

    public LiveData<List<ProductWifiStatus>> statusesLiveData() {
        return deviceStatuses;
    }

    public LiveData<String> messageLiveData() {
        return statusMessage;
    }

    @Override
    void onStart() {
        screen = new FragmentConnectingDeviceToWiFi(this);
    }

    @Override
    boolean handleEnterState() {
        // Resets all per-entry state so that re-entering the step starts a fresh queue.
        waitingForNetworkChange = false;
        handler = new Handler();
        setupStarted = false;
        statusMessage.postValue("");
        pendingDevices.clear();
        failedDevices.clear();
        succeededDevices.clear();

        statusList.clear();
        statusByDevice.clear();

        for (AbstractDevice product : getSetupData().getProducts()) {
            ProductDevice device = product.getConnection();

            // Example: two products on one connection give one pending device and one row named
            // after the first product.
            if (!statusByDevice.containsKey(device)) {
                pendingDevices.add(device);
                final ProductWifiStatus status = new ProductWifiStatus();
                status.product = product;
                status.stage = ProductWifiStatus.WifiStatusStage.Pending;
                statusList.add(status);
                statusByDevice.put(device, status);
            }
        }

        rewacMode = owner.getSetupMode() == SetupFlow.SetupMode.ReWacIndividualProduct
                || owner.getSetupMode() == SetupFlow.SetupMode.HomeWifiMigration;

        // setValue publishes the initial rows at once instead of posting them later.
        deviceStatuses.setValue(statusList);

        return true;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected boolean consumesEvent(Event2 event) {
        SetupFlow.SetupContext data = getSetupData();
        ProductDevice device = currentDevice;
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent != null) {

            switch (appEvent) {
                case NETWORK_CHANGE:
                    // Acts only while a Wi-Fi error is waiting and the event has at least three
                    // params: index 1 is the connected flag and index 2 is the SSID. Once past
                    // this check, the event is consumed even if the SSID differs.
                    if (!waitingForNetworkChange || event.getParamCount() <= 2) {
                        break;
                    }
                    
                    boolean connected = (Boolean) event.getParam(1);
                    String connectedSsid = (String) event.getParam(2);

                    if (connected && data.getWifiInfo().getSsid().equals(connectedSsid)) {
                        waitingForNetworkChange = false;
                        connectViaWifi();
                    }

                    return true;
            }
        } else {
            DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);

            if (deviceEvent == null) {
                return false;
            }

            // Device events count only when their ProductDevice param is the current device,
            // compared by identity.
            if (event.getParamOfType(ProductDevice.class) != device) {
                return false;
            }

            switch (deviceEvent) {
                case SWITCHED_TRANSPORT:
                    GoIPTransportType fromTxType = (GoIPTransportType) event.getParam(1);
                    GoIPTransportType toTxType = (GoIPTransportType) event.getParam(2);
                    // Only a BLE-to-WIFI switch counts as success here. Other switches are left
                    // unconsumed.
                    if (!(fromTxType == GoIPTransportType.BLE &&
                            toTxType == GoIPTransportType.WIFI)) {
                        return false;
                    }
                    
                    // Every product on this connection records the configured SSID before
                    // completion.
                    for (AbstractDevice product : data.getProducts()) {
                        if(product.getConnection() == currentDevice) {
                            product.setWifiNetworkSsid(data.getWifiInfo().getSsid());
                        }
                    }

                    onSetupComplete();
                    return true;

                case BACKGROUND_TRANSPORT_CONNECT_FAILED:
                    ConnectionFailListener.ConnectionFailEvent fail = (ConnectionFailListener.ConnectionFailEvent) event.getParam(0);
                    // Sent as a CONNECT_WIFI error, so handleConnectResult compares SSIDs and
                    // shows the Wi-Fi error dialog.
                    reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_CONNECT_WIFI,
                            ErrorCode.fromWifiCommand(ProvisionStage.CONNECT_WIFI)), true, ProvisionStage.CONNECT_WIFI);
                    return true;

                case STATE_EVENT:
                    DeviceStateListener.StateEvent stateEvent =
                            (DeviceStateListener.StateEvent) event.getParamOfType(DeviceStateListener.StateEvent.class);

                    // Reaching INITIALIZED resumes startSetup for the same device, which is now
                    // reachable.
                    if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED)) {
                        startSetup();
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * A timeout is reported with the GET_IP_ADDRESS stage. The problem dialog, with a reboot if
     * reachable, follows after 2000 ms, or in rewac mode with earlier successes the device is just
     * failed.
     */
    @Override
    protected void onTimedOut() {
        reportStatus(AppUtils.getFormattedString(R.string.EC__WifiConfig_AppTimeout,
                ErrorCode.WifiConfig_AppTimeout), true, ProvisionStage.GET_IP_ADDRESS);
    }

}
