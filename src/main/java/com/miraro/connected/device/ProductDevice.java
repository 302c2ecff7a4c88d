/*
 * Represents one paired product in the app and wraps its GoIPDevice, which may be attached later
 * by attachDevice when the pairing ids match. Attaching installs failure, update and notification
 * listeners, and entering INITIALIZED runs onInitialized, which reads accessory info, refreshes
 * component state and pairings, and calls the connected callback. Components (DeviceFeature
 * instances chosen per product type) write through sendWrite, which coalesces writes per
 * characteristic. They receive notifications through callbacks whose delivery is held back for a
 * while after each write, and both paths share maps under one lock. Firmware updates pick a
 * bundled image from properties by product type and build, upload it on a background thread and
 * relay progress on the main looper, while reachability combines device state with a grace window
 * and a connecting hint.
 */
package com.miraro.connected.device;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miraro.connected.utilities.PropertyLoader;
import app.dialog.TwoButtonDialog;
import app.colors.ErrorCode;
import app.colors.FirmwareUpdateState;
import app.colors.ProductType;
import app.provisioning.IpAddressResult;
import app.provisioning.WifiProvisioner;
import app.provisioning.ProvisionStep;
import app.analytics.AnalyticsLogger;
import app.eventbus.EventBus;
import app.http.HttpGetRequest;
import app.http.HttpRequest;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.FirmwareListener;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPHack;
import com.cyritro.gattoip.GoIPPair;
import com.cyritro.gattoip.GoIPPairing;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.GoIPUuids;
import com.cyritro.gattoip.MethodResult;
import com.cyritro.gattoip.NotifyListener;
import com.cyritro.gattoip.P_ByteBuffer;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.ListPairingsListener;
import com.cyritro.gattoip.packet.ListPairingsRequest;
import com.cyritro.gattoip.packet.ListPairingsResponse;
import com.cyritro.gattoip.packet.OtaGetStatusListener;
import com.cyritro.gattoip.packet.OtaGetStatusRequest;
import com.cyritro.gattoip.packet.OtaGetStatusResponse;
import com.cyritro.gattoip.packet.QueryPairingsListener;
import com.cyritro.gattoip.packet.QueryPairingsRequest;
import com.cyritro.gattoip.packet.QueryPairingsResponse;
import com.cyritro.gattoip.packet.RemovePairingListener;
import com.cyritro.gattoip.packet.RemovePairingResponse;
import com.cyritro.gattoip.packet.ResponseListener;
import com.cyritro.gattoip.packet.WifiScanResultListener;
import com.cyritro.gattoip.packet.WriteRequest;
import com.cyritro.gattoip.packet.WriteResponse;
import com.cyritro.gattoip.util.OtaStep;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentSupport;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.PreferenceStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProductDevice implements GoIPDevice.UpdateListener {

    /**
     * Features gated by firmware version; each platform maps a feature to the lowest device
     * firmware that has it, and hasFeature compares against that.
     */
    public enum FirmwareFeature {
        WifiConfigWithoutReboot,
        MessagePackSchedule,
        BrightnessScheduling,
        FanSpeedScheduling,
        DimmerConfigurablesService,
        QueryPairings,
        InstantSwitchMaster,
        IdentifySecondary,
        MasterFwRepushWithReboot,
        SchedulerV2
    }

    /**
     * Constants built with no arguments (InstantSwitch, Unknown) map no features, so hasFeature is
     * false for every feature on them.
     */
    public enum EmbeddedPlatform {
        /**
         * Arguments are read as feature, version and optional limit: Spruce's
         * DimmerConfigurablesService gets version 1.8.7 and limit 1.7.10, every other entry only a
         * version. SchedulerV2 is listed only for Hemlock, so Spruce never reports it.
         */
        Spruce(FirmwareFeature.WifiConfigWithoutReboot, "1.7.0", FirmwareFeature.MessagePackSchedule, "1.7.0", FirmwareFeature.BrightnessScheduling, "1.7.4", FirmwareFeature.FanSpeedScheduling, "1.7.0", FirmwareFeature.DimmerConfigurablesService, "1.8.7", "1.7.10", FirmwareFeature.QueryPairings, "1.9.0", FirmwareFeature.InstantSwitchMaster, "1.9.0", FirmwareFeature.IdentifySecondary, "1.9.0", FirmwareFeature.MasterFwRepushWithReboot, "1.9.1"),
        Hemlock(FirmwareFeature.WifiConfigWithoutReboot, "1.0.0", FirmwareFeature.MessagePackSchedule, "1.0.0", FirmwareFeature.BrightnessScheduling, "1.0.0", FirmwareFeature.DimmerConfigurablesService, "1.0.0", "1.0.0", FirmwareFeature.QueryPairings, "1.0.0", FirmwareFeature.InstantSwitchMaster, "1.0.0", FirmwareFeature.IdentifySecondary, "1.0.0", FirmwareFeature.MasterFwRepushWithReboot, "1.0.0", FirmwareFeature.SchedulerV2, "1.0.0"),
        InstantSwitch(),
        Unknown();

        /**
         * Per-constant tables filled by the constructor from its argument list.
         */
        private Map<FirmwareFeature, String> featureVersions = new HashMap<>();
        private Map<FirmwareFeature, String> featureLimits = new HashMap<>();

        String getFeatureVersion(FirmwareFeature ff) {
            return featureVersions.get(ff);
        }

        /**
         * type counts the strings since the last feature: the first string is the version, the
         * second the limit, and a third, or any argument that is neither a feature nor a string,
         * throws and so fails the enum's class initialization. A string before any feature would
         * be stored under a null key.
         */
        EmbeddedPlatform(Object... variableArgs) {
            int type = 0;
            FirmwareFeature currentFeature = null;
            for (Object o : variableArgs) {
                if (o instanceof FirmwareFeature) {
                    currentFeature = (FirmwareFeature) o;
                    type = 0;
                } else if (o instanceof String) {
                    if (type == 0) {
                        featureVersions.put(currentFeature, (String) o);
                    } else if (type == 1) {
                        featureLimits.put(currentFeature, (String) o);
                    } else {
                        throw new RuntimeException("Bad firmware feature list in EmbeddedPlatform enum constructor!.");
                    }
                    type++;
                } else {
                    throw new RuntimeException("Bad firmware feature list in EmbeddedPlatform enum constructor!.");
                }
            }
        }

    };

    /**
     * The lower-cased constant name is part of the property keys built by firmwarePrefix, so
     * renaming a constant changes which bundled firmware is looked up.
     */
    public enum FirmwareBuild {

        DevInternal(false, false),
        DevExternal(false, true),
        ProdInternal(true, false),
        ProdExternal(true, true);

        private final boolean prodBuild;
        private final boolean externalBuild;

        // Only prod builds are ever selected
        static FirmwareBuild find(boolean isProd, boolean isExternal) {
            // Returns the first match in declaration order, so isExternal false yields
            // ProdInternal and true yields ProdExternal; with these four constants the null return
            // is never reached.
            for (FirmwareBuild build : values()) {
                if (build.isProd() && build.isExternal() == isExternal) {
                    return build;
                }
            }
            return null;
        }

        FirmwareBuild(boolean isProd, boolean isExternal) {
            this.prodBuild = isProd;
            this.externalBuild = isExternal;
        }

        boolean isProd() {
            return prodBuild;
        }

        public boolean isExternal() {
            return externalBuild;
        }

    }

    // region Reachability
    public static enum Reachability {
        // Available to send messages
        Reachable,

        // Currently in the process of connecting
        Connecting,

        // Not reachable
        Unreachable;
    }
    // endregion

    @Override
    public void onUpdate(long delta) {

    }


    /**
     * Map key for one characteristic, identified by the aid and iid pair; value equality lets
     * freshly built keys find entries in the throttle, pending-write and notify maps.
     */
    public static class CharacteristicKey {

        final long aid;
        final long iid;

        CharacteristicKey(long aid, long iid) {
            this.aid = aid;
            this.iid = iid;
        }

        public long getAid() {
            return aid;
        }

        public long getIid() {
            return iid;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison instead of instanceof keeps equals symmetric should a
            // subclass ever be compared.
            if (CharacteristicKey.class != obj.getClass()) {
                return false;
            }
            final CharacteristicKey other = (CharacteristicKey) obj;
            if (this.aid != other.aid) {
                return false;
            }
            return this.iid == other.iid;
        }

        @Override
        public int hashCode() {
            // Both halves feed the hash so keys differing only in iid spread apart; equal keys
            // always hash equally, as HashMap and ConcurrentHashMap require.
            return (Long.valueOf(this.aid).hashCode() + 31) * 31 + Long.valueOf(this.iid).hashCode();
        }

    }

    /**
     * Escalation stage for refreshState failures: the first failure reboots, the second shows the
     * dialog and disconnects, later ones only disconnect. Nothing in this class sets it back to
     * None.
     */
    private static enum RecoveryStep {
        None,
        Rebooted,
        ShownDialog;
    }

    final String productKey;

    /**
     * Null until attachDevice succeeds, and set back to null by removePairing and by a failed
     * refreshState. Most methods check it first; sendRequest, getAid, configureWifi and
     * requestOtaStatus need a device to be attached.
     */
    GoIPDevice goIpDevice = null;
    ProductType productType = null;
    private Long lastActivityTime = null; // The time of our app's last activity with the device
    /**
     * Epoch millis until which getEffectiveReachability reports Connecting; 0 means no grace
     * window. Extended by delayReachability, cleared when refreshState succeeds.
     */
    private long reachableUntil = 0;
    /**
     * Only consulted while no device is attached; attachDevice clears it.
     */
    private boolean connectingHint = false;

    private final List<DeviceFeature> components = new ArrayList<>();

    /**
     * Time of the last write sent or acknowledged per key; drives the 1500 ms notify hold and the
     * 10 s coalescing window in sendWrite.
     */
    private final Map<CharacteristicKey, Long> lastWriteTime = new HashMap<>();
    /**
     * Latest value waiting per key while a write is in flight; an entry means a write request is
     * outstanding. Cleared wholesale in onInitialized.
     */
    private final Map<CharacteristicKey, Object> pendingWrites = new ConcurrentHashMap<>();
    /**
     * One callback per key; registering the same key again replaces the earlier callback.
     */
    private final Map<CharacteristicKey, ValueCallback> notifyCallbacks = new HashMap<>();
    /**
     * Most recent notified value held back per key; only the newest survives until
     * flushPendingNotify delivers it.
     */
    private final Map<CharacteristicKey, Object> pendingNotifyValues = new HashMap<>();
    /**
     * Guards the write and notify maps. synchronized is reentrant, so the nested holds (dispatch
     * inside onNotifications, sendWrite inside handleWriteResponse, remainingThrottleMs inside
     * dispatch) do not deadlock.
     */
    private final Object lock = new Object();


    private String serialNumber;
    private String firmwareVersion;
    private String externalFirmwareVersion;
    private String manufacturer;
    private String hardwareRevision;
    private String model = null;
    /**
     * Set only for a combined external-then-internal update and cleared when the external part
     * finishes, on error, or by a successful refreshState; isOtaInProgress also reports the
     * device's own PERFORMING_OTA state.
     */
    private boolean otaInProgress = false;
    /**
     * Planned weight per step index, as computed by otaStepIndex.
     */
    private final Map<Integer, Double> otaExpectedProgress = new HashMap<>();
    /**
     * Reported fraction, from 0 to 1, per step index.
     */
    private final Map<Integer, Double> otaReportedProgress = new HashMap<>();

    /**
     * Weak references, so views can be collected without unregistering; forEachConnection prunes
     * cleared ones.
     */
    private final Set<WeakReference<AbstractDevice>> connectionListeners = new HashSet<>();

    private ConnectedCallback connectedCallback;
    /**
     * One-shot flag: the next state event of any kind logs reachability analytics and clears it.
     */
    private boolean pendingStateCallback = false;
    private RecoveryStep recoveryStep = RecoveryStep.None;
    private boolean registrationNeeded = true;
    private final MutableLiveData<Boolean> registrationResult = new MutableLiveData<>();
    /**
     * registrationChecked turns true on any server response; lastRegistrationCheck is the time of
     * the last request sent.
     */
    private boolean registrationChecked = false;
    private long lastRegistrationCheck = 0;
    private String pairingId;
    /**
     * When false, refreshState skips devices whose current transport is neither WIFI nor IOT.
     */
    private boolean bleAllowed = false;

    /**
     * Set from pairing responses; backs isSchedulingRestricted, hasWifiPairing and the
     * restricted-pairing events.
     */
    private boolean hasHapPairing;

    /**
     * True after a full successful refreshState; reset on attach, initialization, disconnect or
     * reconnect events and connection failures so the next refresh runs again.
     */
    private boolean queriesDone = false;
    /**
     * Allows one automatic reconnect after an IoT failure; cleared in onInitialized.
     */
    private boolean retryingIot = false;

    /**
     * Builds a product known only by pairing id, with no GoIP device yet; components are created
     * at once, so productType must be non-null because initComponents switches on its ordinal.
     */
    ProductDevice(String pairingId, ProductType productType, String productKey) {
        super();

        this.goIpDevice = null;
        this.pairingId = pairingId;
        this.productType = productType;
        this.productKey = productKey;
        initComponents();
    }

    /**
     * Takes the pairing id from dev so the id check in attachDevice passes for that same device;
     * with a null dev the product starts detached and pairingId stays null.
     */
    ProductDevice(GoIPDevice dev, ProductType productType, String productKey) {
        super();

        if (dev != null){
            pairingId = dev.getPairingId();
        }
        this.productType = productType;
        this.productKey = productKey;
        initComponents();
        attachDevice(dev);
    }

    // Component sets are chosen by the product type's ordinal
    private void initComponents() {
        // An ordinal with no case leaves the list empty, so getComponent returns null for every
        // class and refreshState refreshes nothing.
        switch (productType.ordinal()) {
            case 8:
                // Order matters: getComponent returns the first match, and refreshState refreshes
                // components in list order.
                components.add(new FanController(this));
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new BrightnessFeature(this));
                components.add(new LightColorFeature(this));
                components.add(new DimmerConfig(this));
                components.add(new SecondaryStatusFeature(this));
                // The two PowerInfoFeature instances are told apart by index when getComponent is
                // called with index 1 or 2.
                components.add(new PowerInfoFeature(this, 1));
                components.add(new PowerInfoFeature(this, 2));
                break;
            case 0:
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new SwitchServiceFeature(this, false));
                components.add(new LightColorFeature(this));
                // Index -1 makes this PowerInfoFeature match any index passed to getComponent.
                components.add(new PowerInfoFeature(this, -1));
                components.add(new SecondaryStatusFeature(this));
                break;
            case 2:
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new SwitchServiceFeature(this, false));
                components.add(new PowerInfoFeature(this, -1));
                components.add(new SecondaryStatusFeature(this));
                break;
            case 1:
            case 3:
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new BrightnessFeature(this));
                components.add(new LightColorFeature(this));
                components.add(new DimmerConfig(this));
                components.add(new SecondaryStatusFeature(this));
                break;
            case 6:
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new ThermostatController(this));
                components.add(new ThermostatLock(this));
                components.add(new ThermoDiagnosticsFeature(this));
                components.add(new FilterMonitor(this));
                components.add(new ThermostatFan(this));
                components.add(new ThermostatTuningController(this));
                components.add(new ThermostatDisplay(this));
                components.add(new ThermostatOverride(this));
                break;
            case 5:
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new SwitchServiceFeature(this, false));
                components.add(new LightColorFeature(this));
                components.add(new SecondaryStatusFeature(this));
                break;
            case 4:
                components.add(new ScheduleManager(this));
                components.add(new DeviceInfoFeature(this));
                components.add(new LightColorFeature(this));
                components.add(new SecondaryStatusFeature(this));
                // OutletFeature and PowerInfoFeature each come as index 1 and index 2 instances,
                // selected through the index argument of getComponent.
                components.add(new OutletFeature(this, 1));
                components.add(new PowerInfoFeature(this, 1));
                components.add(new OutletFeature(this, 2));
                components.add(new PowerInfoFeature(this, 2));
                break;
            default:
                break;
        }
    }

    // region Lifecycle, transports, connection

    public boolean isTransportActive(GoIPTransportType type) {
        // Active means the transport is in the device's current set, not necessarily the one in
        // use; a null set counts as inactive.
        if (!hasDevice()) {
            return false;
        }
        Set<GoIPTransportType> ownTransports = goIpDevice.currentTransports();
        return (ownTransports != null) && ownTransports.contains(type);
    }

    /**
     * Requires the transport to be both active and the one in use, with the device in CONNECTED.
     */
    public boolean isConnectedVia(GoIPTransportType type) {
        if (!isTransportActive(type)) {
            return false;
        }

        if (goIpDevice.getTransportType() != type) {
            return false;
        }

        if (!goIpDevice.is(GoIPDeviceState.CONNECTED)) {
            return false;
        }

        return true;
    }

    public List<GoIPTransportType> getTransportsToTry() {
        List<GoIPTransportType> result = new ArrayList<>();
        // With no device every transport counts as missing, so the result is WIFI then IOT.
        Set<GoIPTransportType> ownTransported = goIpDevice != null ? goIpDevice.currentTransports() : new HashSet<>();
        GoIPTransportType thisTransport = goIpDevice != null ? goIpDevice.getTransportType() : GoIPTransportType.NULL;
        boolean connectedOverEthernet = (goIpDevice != null) && goIpDevice.is(GoIPDeviceState.INITIALIZED) && (thisTransport == GoIPTransportType.WIFI);
        if (connectedOverEthernet) {
            // You don't get a choice, Wifi it is.
            return result;
        }
        // Only transports not already in the current set are offered, WIFI before IOT; BLE is
        // never suggested here.
        if (!ownTransported.contains(GoIPTransportType.WIFI)) {
            result.add(GoIPTransportType.WIFI);
        }
        if (!ownTransported.contains(GoIPTransportType.IOT)) {
            result.add(GoIPTransportType.IOT);
        }
        return result;
    }


    /**
     * Adds the INITIALIZED state on top of the isConnectedVia checks.
     */
    public boolean isInitializedVia(GoIPTransportType type) {
        if (!isConnectedVia(type)) {
            return false;
        }

        if (!goIpDevice.is(GoIPDeviceState.INITIALIZED)) {
            return false;
        }

        return true;
    }

    public boolean hasDevice() {
        return goIpDevice != null;
    }

    /**
     * The field is read once into a local, so the null check and the call use the same reference.
     */
    private Set<GoIPTransportType> currentTransports() {
        GoIPDevice device = goIpDevice;
        return device != null ? device.currentTransports() : new HashSet<>();
    }

    public boolean hasTransport(GoIPTransportType type) {
        return currentTransports().contains(type);
    }

    /**
     * Scheduling is restricted while the product also has a HomeKit pairing.
     */
    public boolean isSchedulingRestricted() {
        return hasHapPairing;
    }

    /**
     * True when the component set includes any PowerInfoFeature.
     */
    public boolean isEnergyCapable() {
        return getComponent(PowerInfoFeature.class) != null;
    }

    /**
     * A discovered product that is not reachable now is worth connecting again.
     */
    public boolean shouldReconnect() {
        return goIpDevice != null && !isReachable();
    }

    public boolean supportsOverride() {
        return getComponent(ThermostatOverride.class) != null;
    }

    public boolean hasIoTPaired() {
        return hasDevice() && goIpDevice.hasIoTPaired();
    }

    public void touchActivity() {
        touchActivity(0);
    }

    /**
     * future shifts the stamp ahead, so getMillisSinceActivity goes negative until that time
     * passes; with future 5000 it reads about -5000 right afterwards.
     */
    public void touchActivity(long future) {
        Logger.log("--TS-- Product " + getPairingId() + " updating last activity TS to now (" + System.currentTimeMillis() + ")");
        lastActivityTime = System.currentTimeMillis() + future;
    }

    public void forceTransport(GoIPTransportType transportType) {
        if (goIpDevice == null) {
            Logger.log("Tried to force a transport switch to a device we haven't discovered.");
            return;
        }
        goIpDevice.forceSwitchTransport(transportType, GoIPDevice.ForceSwitchOption.INVALIDATE, true);
    }

    /**
     * Any state event counts as activity.
     */
    void onStateEvent(DeviceStateListener.StateEvent event) {
        touchActivity();
        if (event.didEnter(GoIPDeviceState.INITIALIZED)) {
            Logger.log("EligibilityState event " + event + " entered initialized");
            onInitialized();
        }
        // Dropping to DISCONNECTED or RECONNECTING clears queriesDone so refreshState runs fully
        // after the next connection.
        if (event.didEnterAny(GoIPDeviceState.DISCONNECTED, GoIPDeviceState.RECONNECTING)) {
            queriesDone = false;
        }
        // The analytics log fires once per setPendingStateCallback(true), on the next event of any
        // kind.
        if (pendingStateCallback) {
            AnalyticsLogger.logProductReachability(this);
            pendingStateCallback = false;
        }
        // Posted after local handling, so subscribers find accessory info already read when the
        // event is an initialization.
        EventBus.getInstance().postWithArgs(DeviceEvent.STATE_EVENT, event, this);
    }

    /**
     * Accessory info is read first because refreshPairings picks its request type through
     * hasFeature, which needs firmwareVersion.
     */
    public void onInitialized() {
        queriesDone = false;
        if (goIpDevice == null) {
            Logger.log("Oops?");
            return;
        }
        Logger.log("afterInitialization on device " + this.pairingId + " with goip device pid " + goIpDevice.getPairingId());
        retryingIot = false;

        refreshAccessoryInfo(null);
        refreshState();
        refreshPairings();
        // Clearing pending writes means no earlier in-flight marker can make sendWrite hold back a
        // new value; responses for those old writes still arrive and pass through
        // handleWriteResponse with nothing left to resend.
        pendingWrites.clear();

        AnalyticsLogger.logProductTransport(this);

        // The callback is kept, so each later initialization calls it again until connect replaces
        // it.
        ConnectedCallback callback = connectedCallback;
        if (callback != null) {
            callback.onConnected();
        }

        // Each live view refreshes its Wi-Fi network name now that the device is initialized.
        forEachConnection(new ConnectionVisitor() {
            @Override
            public void visit(AbstractDevice connection) {
                connection.updateWifiNetworkSsid();
            }
        });
    }

    void forEachConnection(ConnectionVisitor visitor) {
        // Prunes cleared or null weak references with the iterator's remove during the walk; a
        // null visitor only prunes, which countConnections relies on.
        for (Iterator<WeakReference<AbstractDevice>> i = connectionListeners.iterator(); i.hasNext();) {
            WeakReference<AbstractDevice> weak = i.next();
            if (weak == null) {
                i.remove();
                continue;
            }
            AbstractDevice connection = weak.get();
            if (connection == null) {
                i.remove();
                continue;
            }
            if (visitor != null) {
                visitor.visit(connection);
            }
        }
    }
    // endregion

    // region Value Tracking

    long getLastActivityTime() {
        // The first read stamps the current time, so a product never touched reads about 0 ms
        // since activity.
        if (lastActivityTime == null) {
            touchActivity();
        }
        return lastActivityTime;
    }

    public long getMillisSinceActivity() {
        long last = getLastActivityTime();
        long now = System.currentTimeMillis();

        return now - last;
    }

    /**
     * How long a notified value for that characteristic has to be held back.
     * Values are held for 1500ms after the last write, or while a write is pending.
     */
    long remainingThrottleMs(CharacteristicKey characteristicKey) {
        // Example: a write acknowledged 400 ms ago gives 1100; one 1600 ms ago gives 0; any
        // outstanding write gives a flat 1500.
        synchronized (lock) {
            if (pendingWrites.get(characteristicKey) != null) {
                return 1500;
            }
            Long lastWriteMs = lastWriteTime.get(characteristicKey);
            if (lastWriteMs == null) {
                return 0;
            }
            long timeSinceWriteAttempt = System.currentTimeMillis() - lastWriteMs;
            if (timeSinceWriteAttempt > 1500) {
                return 0;
            } else {
                return 1500 - timeSinceWriteAttempt;
            }
        }
    }

    /**
     * Registration only records the callback; the device is asked to notify for it by
     * enableNotifications after the next successful refreshState.
     */
    void registerNotifyCallback(long aid, long iid, ValueCallback c) {
        registerNotify(new CharacteristicKey(aid, iid), c);
    }

    private void registerNotify(CharacteristicKey characteristicKey, ValueCallback c) {
        Logger.logTagged("++NOTIF", "Notification registered on device " + pairingId + " for iid " + characteristicKey.getIid());
        notifyCallbacks.put(characteristicKey, c);
    }

    /**
     * Called through the listener installed by attachDevice; the whole batch is dispatched under
     * one hold of the lock.
     */
    private void onNotifications(NotifyListener.Notify notifies[]) {

        synchronized (lock) {
            // Just forward on to whatever feature does the right parsing
            for (NotifyListener.Notify n : notifies) {
                dispatchNotifyValue(new CharacteristicKey(n.getAid(), n.getIid()), n.getValue());
            }
        }
    }

    /**
     * Values for keys with no callback are dropped. An unthrottled value is delivered at once on
     * the calling thread; a throttled one replaces any held value, and only the first held value
     * schedules a main-looper timer for 1 ms past the hold.
     */
    private void dispatchNotifyValue(CharacteristicKey characteristicKey, Object value) {

        synchronized (lock) {
            ValueCallback callback = notifyCallbacks.get(characteristicKey);

            if (callback == null) {
                return;
            }

            // Checked before the put so only one timer is scheduled per held period.
            boolean havePending = pendingNotifyValues.get(characteristicKey) != null;

            long millisRemaining = remainingThrottleMs(characteristicKey);
            if (millisRemaining <= 0) {
                callback.onValue(value);
                pendingNotifyValues.remove(characteristicKey);
            } else {
                pendingNotifyValues.put(characteristicKey, value);
                if (!havePending) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Example: 1100 ms remaining schedules the flush at 1101 ms; if a newer write
                    // restarted the hold by then, the flush holds the value again and schedules a
                    // fresh timer.
                    handler.postDelayed(() -> flushPendingNotify(characteristicKey), 1 + millisRemaining);
                }
            }
        }
    }

    /**
     * Removes the held value before re-dispatching so dispatchNotifyValue sees none held and may
     * schedule a new timer; if a direct delivery already consumed it, nothing happens.
     */
    private void flushPendingNotify(CharacteristicKey characteristicKey) {

        synchronized (lock) {
            Object flushMe = pendingNotifyValues.get(characteristicKey);
            pendingNotifyValues.remove(characteristicKey);

            if (flushMe != null) {
                dispatchNotifyValue(characteristicKey, flushMe);
            }
        }
    }

    /**
     * Posts one event per live view, with that view as the first argument followed by params.
     */
    private <E extends Enum> void broadcastEvent(final E event, final Object... params) {

        forEachConnection(new ConnectionVisitor() {

            @Override
            public void visit(AbstractDevice connection) {
                EventBus.getInstance().postWithArgs(event, connection, params);
            }
        });
    }

    /**
     * Asks the server whether this device is registered, at most once every two minutes
     * and not again once it is known to be registered.
     */
    private void checkRegistration() {

        // isRegistered returns registrationNeeded, so this skip needs the last server answer to
        // have been 1 and a response to have been received.
        if (isRegistered() && registrationChecked) {
            Logger.logTagged("QRS", "Device " + this + " skipping registration check since it's already registered & been checked");
            return;
        }

        long timeSinceLastRegCheck = System.currentTimeMillis() - lastRegistrationCheck;

        if (timeSinceLastRegCheck < (2 * 60 * 1000)) {
            Logger.logTagged("QRS", "Device " + this + " skipping registration check since its only been " + timeSinceLastRegCheck + " ms since last time");
            return;
        }

        // Stamped before the request goes out, so a failed or unanswered request also waits the
        // full two minutes before the next try.
        lastRegistrationCheck = System.currentTimeMillis();

        Logger.logTagged("QRS", "Device " + this + " is starting registration check");
        // The base URL comes from the cloud.base.url system property when set; the serial number
        // read in refreshAccessoryInfo is the query value.
        HttpGetRequest httpGetRequest = new HttpGetRequest(System.getProperty("cloud.base.url", "https://registration.example") + "/app/registration/isRegistered.php?sn=" + getSerialNumber(),
                new HttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.logTagged("QRS", "onCancel checking registration!");
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.logTagged("QRS", "OnFailure checking registration!");
                    }

                    @Override
                    public void onProgress(int p, int count) {
                        Logger.logTagged("QRS", "onProgressUpdate checking registration!");
                    }

                    @Override
                    public void onResult(String result) {
                        // Any answer marks the check done, even one that fails to parse. A null or
                        // empty body counts as 0 and sets the flag false, "1" sets it true, and a
                        // non-numeric body leaves it unchanged.
                        registrationChecked = true;
                        int regStatus;
                        try {
                            regStatus = (result != null) && (result.length() > 0) ? Integer.parseInt(result) : 0;
                            Logger.logTagged("QRS", "Device " + this + " registration check complete with result " + regStatus);
                            setRegistrationNeeded(regStatus == 1);
                        } catch (NumberFormatException ex) {
                        }
                    }
                });
        httpGetRequest.enqueue();
    }

    /**
     * OTA status request
     **/
    private void requestOtaStatus() {
        OtaGetStatusRequest req = new OtaGetStatusRequest();
        // The response arrives later, so externalFirmwareVersion stays at its old value until
        // then.
        goIpDevice.send(req, (OtaGetStatusListener) response -> handleOtaStatus(response));
    }

    private void handleOtaStatus(OtaGetStatusResponse response) {
        // Only a successful response replaces the version; a failed one keeps the previous value.
        if (response.wasSuccess()) {
            externalFirmwareVersion = response.getOtaExternalVersion_string();
        }
    }

    private String getOtaExternalVersion() {
        return externalFirmwareVersion;
    }

    // endregion

    // region Responses

    private void refreshPairings() {

        if (goIpDevice == null) {
            return;
        }

        // Firmware new enough for QueryPairings uses that request; older firmware lists pairings
        // instead.
        if (hasFeature(FirmwareFeature.QueryPairings)) {

            QueryPairingsRequest request = new QueryPairingsRequest(2L);
            goIpDevice.send(request, (QueryPairingsListener) r -> handleQueryPairings(r));
        } else {
            ListPairingsRequest request = new ListPairingsRequest();
            goIpDevice.send(request, (ListPairingsListener) r -> handleListPairings(r));
        }
    }

    private void handleQueryPairings(QueryPairingsResponse response) {

        if (!response.wasSuccess()) {
            return;
        }

        // Reset before scanning so a removed HAP pairing clears the flag; entries without a
        // pairing id are ignored.
        hasHapPairing = false;
        ArrayList<GoIPPairing> pairings = response.getPairings();
        if (pairings != null && pairings.size() > 0) {
            for (GoIPPairing pairing : pairings) {
                if (pairing == null || pairing.getPairingId() == null) {
                    continue;
                }
                if (pairing.isHap()) {
                    hasHapPairing = true;
                    break;
                }
            }
        }

        updateSchedulingPairingPref();
    }

    /**
     * The preference remembers per pairing id whether the user was already told. SHOW fires only
     * on the change from not told to told, FOUND on every check that finds a pairing, and losing
     * the pairing resets the preference so a later one is announced again.
     */
    private void updateSchedulingPairingPref() {
        String prefKey = "IOS_PAIRED" + getPairingId();
        boolean pairedViaRestricted = false;

        try {
            // A failing read deletes the whole preference file and carries on as if the user had
            // not been told.
            pairedViaRestricted = PreferenceStore.getBoolean("IOS_PAIRINGS_PREF_FILE", prefKey, false);
        } catch (Exception e) {
            PreferenceStore.deletePrefs("IOS_PAIRINGS_PREF_FILE");
            e.printStackTrace();
        }

        boolean hasRestrictedPairing = hasWifiPairing();
        if (!pairedViaRestricted && hasRestrictedPairing) {
            PreferenceStore.putBoolean("IOS_PAIRINGS_PREF_FILE", prefKey, true);
            broadcastEvent(DeviceEvent.SHOW_SCHEDULING_RESTRICTED_PAIRING);
        } else if (!hasRestrictedPairing) {
            PreferenceStore.putBoolean("IOS_PAIRINGS_PREF_FILE", prefKey, false);
        }

        if (hasRestrictedPairing) {
            broadcastEvent(DeviceEvent.FOUND_SCHEDULING_RESTRICTED_PAIRING);
        }
    }

    /**
     * The preference update runs only when the response carries a list.
     */
    private void handleListPairings(ListPairingsResponse response) {
        if (!response.wasSuccess()) {
            return;
        }
        ArrayList<GoIPPair> pairs = response.getPairings();
        if (pairs != null) {
            int pairCount = pairs.size();
            for (int i = 0; i < pairCount; i++) {
                GoIPPair pair = pairs.get(i);
                if (pair.isHap()) {
                    hasHapPairing = true;
                    break;
                }
            }

            updateSchedulingPairingPref();
        }
    }

    /**
     * Holds the device as 'connecting' for a while even if it reports being unreachable.
     *
     * @param millis How many milliseconds to hold it as connecting
     */
    public void delayReachability(long millis) {
        // Non-positive durations are ignored. The window only ever grows: asking for 5000 ms while
        // 2000 ms remain sets reachableUntil to now + 5000.
        if (millis < 1) {
            return;
        }

        long now = System.currentTimeMillis();
        reachableUntil = Math.max(reachableUntil, now + millis);
        EventBus.getInstance().postWithArgs(DeviceEvent.REACHABILITY_CHANGED, this);

        // A second event 10 ms after this window ends lets observers recompute
        // getEffectiveReachability once the window no longer applies.
        new Handler(Looper.getMainLooper()).postDelayed(() -> notifyReachabilityChanged(), 10 + millis);
    }

    private void notifyReachabilityChanged() {

        EventBus.getInstance().postWithArgs(DeviceEvent.REACHABILITY_CHANGED, this);
    }
    // endregion

    private void onConnectionFail(ConnectionFailListener.ConnectionFailEvent f) {
        touchActivity();

        // One silent retry: the first failure while on IoT, or with no device, reconnects without
        // reporting; retryingIot blocks another retry until an initialization clears it, and
        // connect does nothing without a device.
        if (!retryingIot && ((goIpDevice == null) || (goIpDevice.getTransportType() == GoIPTransportType.IOT))) {
            Logger.warning("IoT Connection failed, retrying now...");
            retryingIot = true;
            connect();
            queriesDone = false;
            return;
        }
        // Explicit disconnects are neither logged nor posted; analytics are skipped while hub
        // setup is still needed.
        if (f.status() != ConnectionFailListener.Status.EXPLICIT_DISCONNECT) {
            Logger.log("Connection failed: " + f.toString());

            if (!SetupFlow.needsHubSetup()) {
                AnalyticsLogger.logConnectionFailure(ErrorCode.fromConnectionStatus(f.status()), f.error());
            }

            EventBus.getInstance().postWithArgs(DeviceEvent.CONNECTION_FAILED_EVENT, f, this);
        }
        queriesDone = false;
    }

    // region FirmwarePicking -- Eligibility Test

    private boolean needsOtaUpdate(boolean external) {
        // Updates are only offered to a device attached over WIFI and currently Reachable.
        if (goIpDevice == null) {
            return false;
        }

        if (goIpDevice.getTransportType() != GoIPTransportType.WIFI || this.getReachability() != Reachability.Reachable) {
            return false;
        }

        FirmwareVersions build = getFirmwareState();

        // A version without a dash counts as a release; "1.9.0-beta" does not, which sets
        // isPreProd and lets a bundle of the same version count as an update.
        boolean isPromote = build.currentVersion != null && !build.currentVersion.contains("-");
        FirmwareBuild firmwareBuild = FirmwareBuild.find(isPromote, external);

        String available = getOtaExternalVersion();

        // A known external version of 0.0.0 means no update for either part.
        if (externalFirmwareVersion != null) {
            if (AppUtils.versionDifference(available, "0.0.0") == 0) {
                return false;
            }
        }

        boolean isPreProd = !isPromote;

        // With no reported external version, available is null and no external update is offered.
        if (external) {

            // The external firmware needs an update if it is older than the bundled one
            return available != null && AppUtils.versionDifference(available, getFirmwareVersionFor(firmwareBuild)) < 0;
        } else {

            // Pre-release firmware gets the bundled build even at the same version; a release
            // needs a strictly newer bundle.
            if (isNewerVersionOrForced(build.currentVersion, firmwareBuild, isPreProd)) {
                return true;
            }

            // if we have a secondary who could use an update we return true
            if (build.oldestSecondaryVersion != null && isNewerVersion(build.oldestSecondaryVersion, firmwareBuild)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNewerVersion(String currentVersion, FirmwareBuild incomingBuild) {
        return isNewerVersionOrForced(currentVersion, incomingBuild, false);
    }

    /**
     * A missing current or bundled version never counts as newer. Example: bundle 1.9.1 over
     * current 1.9.0 counts; 1.9.0 over 1.9.0 counts only with forceIfSame.
     */
    private boolean isNewerVersionOrForced(String currentVersion, FirmwareBuild nextBuild, boolean forceIfSame) {
        String bundleVersion = getFirmwareVersionFor(nextBuild);

        if (currentVersion == null || bundleVersion == null) {
            return false;
        }

        AppUtils.compareVersions(bundleVersion, currentVersion);
        int diff = AppUtils.versionDifference(bundleVersion, currentVersion);

        Logger.log("Compare result is " + diff);
        if (diff > 0 || diff == 0 && forceIfSame) {
            return true;
        }
        return false;
    }

    /**
     * Whether a freshly uploaded firmware should be committed; otherwise it is aborted
     * and the device rebooted.
     */
    final boolean needsRepush(boolean external) {
        if (external) {
            return true;
        }
        // Internal uploads are committed while the device is below the platform's
        // MasterFwRepushWithReboot version (1.9.1 on Spruce) or when the bundle is newer than the
        // device; Spruce at 1.9.1 with a 1.9.1 bundle returns false, so FirmwareUpdateListener
        // aborts and reboots.
        String currentVersion = getFirmwareState().currentVersion;
        FirmwareBuild firmwareBuild = FirmwareBuild.find(currentVersion != null && !currentVersion.contains("-"), external);
        AppUtils.VersionComparison repushComparison = AppUtils.compareVersions(getEmbeddedPlatform().getFeatureVersion(FirmwareFeature.MasterFwRepushWithReboot), currentVersion);
        if (repushComparison == AppUtils.VersionComparison.HIGHER) {
            return true;
        }
        String bundleVersion = getFirmwareVersionFor(firmwareBuild);
        return currentVersion != null && bundleVersion != null && AppUtils.compareVersions(bundleVersion, currentVersion) == AppUtils.VersionComparison.HIGHER;
    }

    /**
     * Snapshot of the master's firmware and, once secondary status is ready, the oldest version
     * among its secondaries.
     */
    private static final class FirmwareVersions {

        private String currentVersion;
        private String oldestSecondaryVersion;
    }

    private FirmwareVersions getFirmwareState() {

        FirmwareVersions results = new FirmwareVersions();

        results.currentVersion = firmwareVersion;

        SecondaryStatusFeature secondaryStatusFeature = getComponent(SecondaryStatusFeature.class);
        if (secondaryStatusFeature != null && secondaryStatusFeature.isReady()) {
            results.oldestSecondaryVersion = findOldestSecondaryFirmware();
        }

        return results;
    }

    /**
     * Stamped when an OTA finishes; for 15 minutes afterwards secondaries are not compared. It
     * starts at 0, so the first check runs.
     */
    long lastFirmwareCheck = 0;

    /**
     * Returns the lowest firmware among secondaries of this product type, or the master's own
     * version whenever the data is not used: too soon after an OTA, stale status (a refresh is
     * then requested), a secondary mid-update, or an exception.
     */
    private String findOldestSecondaryFirmware() {

        String currentVersion = firmwareVersion;

        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastFirmwareCheck) < (15 * 60 * 1000)) { // not within fifteen minutes of the last OTA
            return currentVersion;
        }

        try {

            SecondaryStatusFeature secondaryStatusFeature = getComponent(SecondaryStatusFeature.class);
            long timeOfUpdate = secondaryStatusFeature.getLastUpdateTime();
            // Holds milliseconds, compared below against 3 * 60 * 1000.
            long secondsSinceUpdate = currentTime - timeOfUpdate;
            List<SecondaryStatusFeature.SecondaryStatus> statuses = secondaryStatusFeature.getSecondaryStatuses();
            String oldestFirmware = currentVersion;

            for (SecondaryStatusFeature.SecondaryStatus status : statuses) {
                // only check secondaries of the same product type as this master
                if (!status.getSwitchType().equals(getProductType())) {
                    continue;
                }

                // The status label is compared as the secondary's firmware version.
                String secondaryFirmware = status.getLabel();
                boolean isOlder = AppUtils.versionDifference(secondaryFirmware, oldestFirmware) < 0;
                if (isOlder) {
                    if (secondsSinceUpdate > (3 * 60 * 1000)) { // after 3mins of missing info request recheck
                        secondaryStatusFeature.requestRefresh();
                        return currentVersion;
                    } else {
                        // a secondary that is already being updated leaves the current version as is
                        SecondaryStatusFeature.OtaStatus2 otaStatus = status.getStatus();
                        if (otaStatus == SecondaryStatusFeature.OtaStatus2.ConnectingBLE || otaStatus == SecondaryStatusFeature.OtaStatus2.VerifyingVersion || otaStatus == SecondaryStatusFeature.OtaStatus2.Uploading || otaStatus == SecondaryStatusFeature.OtaStatus2.Committing) {
                            return currentVersion;
                        }
                    }
                    oldestFirmware = secondaryFirmware;
                }
            }

            currentVersion = oldestFirmware;
        } catch (Exception e) {
            // something went wrong, default to current version
            Logger.logError("Exception when attempting to determine oldest secondary firmware.", e);
        }

        return currentVersion;
    }

    /**
     * With no product type the Spruce table is used.
     */
    public EmbeddedPlatform getEmbeddedPlatform() {
        ProductType type = this.productType;
        if (type != null) {
            return type.getFamily();
        }
        return EmbeddedPlatform.Spruce;
    }

    /**
     * Compares the device's own firmware to the platform table: Spruce needs 1.9.0 for
     * QueryPairings, so 1.9.1 has it and 1.8.7 does not. Features missing from the table are never
     * available.
     */
    public boolean hasFeature(FirmwareFeature feature) {
        if (feature == null) {
            return false;
        }
        String version = getEmbeddedPlatform().getFeatureVersion(feature);
        if (version == null) {
            return false;
        }
        String current = getFirmwareVersion();
        return AppUtils.versionDifference(current, version) >= 0;
    }

    /**
     * The wrapper removes the product from DeviceManager before forwarding either outcome. The
     * manager's pairing is cleared and goIpDevice dropped right away, without waiting for the
     * response, so later calls see a detached product.
     */
    public void removePairing(final RemovePairingListener removeListener) {

        RemovePairingListener rmlistener = new RemovePairingListener() {
            @Override
            public void onEvent(RemovePairingResponse t) {
                forgetFromCache();
                if (removeListener != null){
                    removeListener.onEvent(t);
                }
            }

            @Override
            public void onDisconnected() {
                forgetFromCache();
                if (removeListener != null) {
                    removeListener.onDisconnected();
                }
            }
        };

        if (goIpDevice != null) {
            Logger.log("Result is " + goIpDevice.removePairing(rmlistener));
        }
        DeviceManager.getInstance().getGoIpManager().clearPairing(pairingId);
        goIpDevice = null;
    }

    /**
     * Starts an OTA update of the external and/or internal firmware from the bundled assets,
     * external first when both are needed.
     */
    public void startOtaUpdate(final AssetManager assetManager) {

        // A running update, including the device's own PERFORMING_OTA state, blocks a second
        // start.
        if (isOtaInProgress()) {
            return;
        }

        boolean updateExternal = needsOtaUpdate(true);
        boolean updateInternal = needsOtaUpdate(false);

        if (!updateExternal && !updateInternal) {
            return;
        }

        // isPromote is fixed here and reused for both parts, so the internal build chosen after an
        // external update follows the same choice.
        FirmwareVersions build = getFirmwareState();
        final boolean isPromote = build.currentVersion != null && !build.currentVersion.contains("-");

        // Weights for getOtaProgress: a combined non-thermostat update totals 100 + 15 + 30 + 15 +
        // 100 = 260, so a finished external download alone shows 100 / 260, about 38%; an
        // internal-only update totals 100.
        otaExpectedProgress.clear();
        otaReportedProgress.clear();

        if (updateExternal) {
            otaExpectedProgress.put(otaStepIndex(OtaStep.DOWNLOADING, true), (double) 100);
            otaExpectedProgress.put(otaStepIndex(OtaStep.ERASING, true), (double) 15);
            otaExpectedProgress.put(otaStepIndex(OtaStep.WRITING, true), (double) 30);
            otaExpectedProgress.put(otaStepIndex(OtaStep.VERIFYING, true), (double) 15);

            if (getProductType() == ProductType.Thermostat) {
                // Thermostats add another 100 at index otaStepCount(), beyond the range
                // otaStepIndex produces.
                otaExpectedProgress.put(otaStepCount(), (double) 100);
            }
        }
        if (updateInternal) {
            otaExpectedProgress.put(otaStepIndex(OtaStep.DOWNLOADING, false), (double) 100);
        }

        final ProductDevice thisDevice = this;
        final boolean didUpdateExternal = updateExternal;
        final boolean didUpdateInternal = updateInternal;

        FirmwareListener callback = new FirmwareListener() {

            // The part this listener currently serves; set to false when the external part hands
            // over to the internal one.
            boolean doingExternal = didUpdateExternal;
            // True only when both parts were planned.
            final boolean doingInternal = didUpdateInternal && didUpdateExternal;

            // Armed when the device reports APPLYING; the next DOWNLOADING report is taken as the
            // device being back.
            boolean forReconnect = false;

            @Override
            public void onError(final GoIPPacket.Error e) {
                Logger.log("--OTA error");
                EventBus.getInstance().postWithArgs(DeviceEvent.OTA_FAILED, thisDevice);
                // An error ends the whole sequence; the internal part is not started afterwards.
                otaInProgress = false;
            }

            @Override
            public void onFinished() {
                Logger.log("--OTA finished");
                FirmwareBuild firmwareBuild = FirmwareBuild.find(isPromote, doingExternal);
                AnalyticsLogger.logProductFirmwareBuild(thisDevice, firmwareBuild);

                if (doingExternal) {
                    requestOtaStatus(); // pull in the external version
                }

                // Hand-over: the same listener starts the internal upload, so its progress lands
                // on internal step indices. The bundled version string is split into three bytes,
                // so 1.9.1 becomes 1, 9, 1.
                if (doingExternal && doingInternal) {

                    otaInProgress = false;
                    doingExternal = false;

                    boolean isExternal = false;
                    FirmwareBuild nextBuild = FirmwareBuild.find(isPromote, isExternal);
                    String fwVersion = getFirmwareVersionFor(nextBuild);
                    int[] semvers = AppUtils.parseVersion(fwVersion);
                    byte v0 = (byte) semvers[0];
                    byte v1 = (byte) semvers[1];
                    byte v2 = (byte) semvers[2];
                    String name = getFirmwareName(nextBuild);
                    updateFirmwareAsync(isExternal, assetManager, name, v0, v1, v2, this);

                } else {

                    // Final completion: stamping lastFirmwareCheck keeps secondary comparisons off
                    // for 15 minutes, then the product is reconnected.
                    lastFirmwareCheck = System.currentTimeMillis();
                    DeviceRegistry.getInstance().onDeviceChanged(thisDevice);
                    EventBus.getInstance().postWithArgs(DeviceEvent.OTA_FINISHED, thisDevice);

                    connect();
                }
            }

            @Override
            public void onProgress(OtaStep step, int progress) {
                Logger.log("--OTA progress");
                // Progress arrives in percent and is stored as a fraction, so 45 becomes 0.45
                // under the current part's index for that step.
                otaReportedProgress.put(otaStepIndex(step, doingExternal), progress / (double) 100);

                double totalProgress = getOtaProgress();

                Logger.log("OTA progress: " + (step != null ? step.name() : "<null>") + ", " + doingExternal + ", " + progress + ", " + totalProgress);
                // A DOWNLOADING report after APPLYING posts OTA_RECONNECTED once; APPLYING itself
                // posts OTA_DISCONNECTED and no progress value.
                if (step == OtaStep.DOWNLOADING && forReconnect) {

                    forReconnect = false;
                    EventBus.getInstance().postWithArgs(DeviceEvent.OTA_RECONNECTED, thisDevice);
                }

                if (step == OtaStep.APPLYING) {

                    forReconnect = true;
                    EventBus.getInstance().postWithArgs(DeviceEvent.OTA_DISCONNECTED, thisDevice);
                } else {
                    EventBus.getInstance().postWithArgs(DeviceEvent.OTA_PROGRESS_CHANGED, thisDevice, totalProgress);
                }
            }
        };

        if (updateInternal && updateExternal) {
            // Cleared by the callback once the external update has finished
            otaInProgress = true;
        }

        // The first upload is external when external is needed and internal otherwise; version and
        // file name come from that same build's properties.
        String firmwareVersion = getFirmwareVersionFor(FirmwareBuild.find(isPromote, didUpdateExternal));
        int[] semvers = AppUtils.parseVersion(firmwareVersion);
        String name = getFirmwareName(FirmwareBuild.find(isPromote, didUpdateExternal));
        updateFirmwareAsync(didUpdateExternal, assetManager, name, (byte) semvers[0], (byte) semvers[1], (byte) semvers[2], callback);
    }

    /**
     * External steps use the step ordinal and internal steps the ordinal plus the number of steps,
     * so both parts share one map; with N steps, internal DOWNLOADING sits N above external
     * DOWNLOADING. A null step maps to -1 or -2, which carry no weight.
     */
    private int otaStepIndex(OtaStep otaStep, boolean isExternal) {
        if (otaStep == null) {
            return isExternal ? -1 : -2;
        }
        return otaStep.ordinal() + (isExternal ? 0 : OtaStep.values().length);
    }

    private int otaStepCount() {
        return 2 * OtaStep.values().length;
    }

    /**
     * Weighted average of reported fractions over the planned weights, clamped to 0..1; steps
     * reported without a planned weight add nothing, and a plan totalling 0 yields 0.
     */
    public double getOtaProgress() {
        if (!isOtaInProgress()) {
            Logger.log("++OTA progress is zero since not performing ota");
            return 0;
        }

        double expectedDoneTotal = 0;
        for (Integer stepIndex : otaExpectedProgress.keySet()) {
            expectedDoneTotal += otaExpectedProgress.get(stepIndex);
        }
        if (expectedDoneTotal == 0) {
            return 0;
        }

        double actualTotal = 0;
        for (Integer stepIndex : otaReportedProgress.keySet()) {
            double expectedPortion = otaExpectedProgress.get(stepIndex) != null ? otaExpectedProgress.get(stepIndex) : 0;
            double actualPortion = otaReportedProgress.get(stepIndex);
            actualTotal += (actualPortion * expectedPortion);
        }

        double totalPercent = actualTotal / expectedDoneTotal;
        totalPercent = Math.max(totalPercent, 0);
        totalPercent = Math.min(totalPercent, 1);

        Logger.log("++OTA progress is " + totalPercent);

        return totalPercent;
    }

    private void updateFirmwareAsync(final boolean isExternal, final AssetManager assetManager, final String filename, final byte v0, final byte v1, final byte v2, final FirmwareListener callback) {

        // AsyncTask.execute runs the work on the shared serial background executor, keeping asset
        // reading and the upload start off the main thread.
        AsyncTask.execute(() -> runFirmwareUpdate(isExternal, assetManager, filename, v0, v1, v2, callback));
    }

    private void runFirmwareUpdate(final boolean isExternal, final AssetManager assetManager, final String filename, final byte v0, final byte v1, final byte v2, final FirmwareListener callback) {

        readFirmwareFile(isExternal, assetManager, filename, v0, v1, v2, callback);
    }

    /**
     * A missing asset is reported as onError(null) on the main looper; with no callback it ends
     * silently.
     */
    private void readFirmwareFile(final boolean isExternal, final AssetManager assetManager, final String filename, final byte v0, final byte v1, final byte v2, final FirmwareListener callback) {
        // be sure to run the callbacks on the MainLooper
        BufferedInputStream bufferedInputStream;

        try {
            bufferedInputStream = new BufferedInputStream(assetManager.open(filename));
        } catch (IOException e) {
            if (callback == null) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {

                callback.onError(null);
            });
            return;
        }

        streamFirmware(isExternal, bufferedInputStream, v0, v1, v2, callback);
    }

    private void streamFirmware(boolean isExternal, BufferedInputStream firmware, byte v0, byte v1, byte v2, FirmwareListener callback) {
        // be sure to run the callbacks on the MainLooper
        Handler handler = new Handler(Looper.getMainLooper());
        // Reads the whole asset into memory in 1024-byte chunks. A read error is printed and the
        // bytes read so far are used; an empty result returns without any callback.
        P_ByteBuffer buff = new P_ByteBuffer();
        {
            byte[] firmwareRead = new byte[1024];
            try {
                while (true) {
                    int numRead = firmware.read(firmwareRead);
                    if (numRead == -1) {
                        break;
                    }
                    buff.append(firmwareRead, numRead);
                }
                firmware.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int blobLength = buff.length();
        if (blobLength <= 0) {
            return;
        }

        // A caller's listener is wrapped in FirmwareUpdateListener, which posts to the main looper
        // and chooses commit or abort at the end; with no listener a no-op one is used, so nothing
        // is committed.
        FirmwareListener handlerCallback = callback != null ? new FirmwareUpdateListener(this, handler, callback, isExternal) : new FirmwareListener() {

            @Override
            public void onProgress(OtaStep step, int progress) {
            }

            @Override
            public void onError(GoIPPacket.Error e) {
            }

            @Override
            public void onFinished() {
            }
        };

        if (isExternal) {
            goIpDevice.updateExternalFirmware(buff.bytesAndClear(), v0, v1, v2, handlerCallback);
        } else {
            goIpDevice.updateInternalFirmware(buff.bytesAndClear(), v0, v1, v2, handlerCallback);
        }
    }

    private String getFirmwareName(FirmwareBuild firmwareBuild) {
        // The property key is the prefix plus fwname; product type Dimmer with ProdInternal reads
        // dimmer_prodinternal_fwname.
        String propName = firmwarePrefix(firmwareBuild) + "fwname";
        return PropertyLoader.load(ActivityMain.getCurrentContext(), propName);
    }

    /**
     * Returns null without a product type or a build; callers then concatenate the text null into
     * the key.
     */
    private String firmwarePrefix(FirmwareBuild firmwareBuild) {
        String prefix = getProductType() != null ? getProductType().name() : null;
        String firmwareBuildStr = firmwareBuild != null ? firmwareBuild.name() : null;

        if (prefix != null && firmwareBuildStr != null) {
            return (prefix + "_" + firmwareBuildStr + "_").toLowerCase();
        }
        return null;
    }

    public final String getFirmwareVersionFor(FirmwareBuild firmwareBuild) {
        String propName = firmwarePrefix(firmwareBuild) + "fwversion";
        return PropertyLoader.load(ActivityMain.getCurrentContext(), propName);
    }

    private void showServicesBrokenDialog() {

        // The message embeds describeConnections output, and the dialog's listener opens
        // FragmentSupport as an overlap.
        String error = AppUtils.getFormattedString(R.string.EC__AppError_Device_ServicesBroken,ErrorCode.AppError_Device_ServicesBroken.getDisplayCode(), describeConnections());
        new TwoButtonDialog(ActivityMain.getCurrentContext(), R.string.product_error_dialog_title, error, view -> NavigationController.getInstance().showFragmentOverlap(FragmentSupport.newInstance()),null);
    }
    // endregion

    // region Common Functions

    /**
     * Allows or disallows BLE.
     * <p>
     * If set to false the BLE transport is invalidated.
     *
     * @param bleAllowed
     */
    public void setBleAllowed(boolean bleAllowed) {
        this.bleAllowed = bleAllowed;
        if (!this.bleAllowed && goIpDevice != null) {
            goIpDevice.invalidateTransport(GoIPTransportType.BLE);
        }
    }

    public boolean isBleAllowed() {
        return bleAllowed;
    }

    /**
     * Writes the current UTC time to the device.
     */
    private void sendTimestamp() {
        // Formats as yyyy-MM-ddTHH:mm:ssZ in GMT; Locale.US keeps the digits ASCII whatever the
        // phone's locale.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateStr = utcFormat.format(new Date());

        // Written to the tertiary characteristic of the device's own aid with no response
        // listener; needs an attached device.
        WriteRequest writeRequest = new WriteRequest(goIpDevice.getAid(), BleUuids.TERTIARY_SERVICE_UUID, BleUuids.TERTIARY_CHARACTERISTIC_UUID, dateStr);

        goIpDevice.send(writeRequest, null);
    }

    /**
     * Without a device the callback gets UNKNOWN_ERROR instead of a device call.
     */
    public void identify(final IdentifyListener callback) {
        if (goIpDevice == null) {
            if (callback != null) {
                callback.onError(IdentifyListener.IdentifyError.UNKNOWN_ERROR);
            }
            return;
        }
        goIpDevice.identify(callback);
    }

    public void startWifiScan(WifiScanResultListener listener) {
        if (goIpDevice != null) {
            goIpDevice.startWifiScan(listener);
        }
    }

    public void stopWifiScan() {
        if (goIpDevice != null) {
            goIpDevice.stopWifiScan();
        }
    }

    public io.reactivex.Observable<ProvisionStep> configureWifi(WifiNetworkInfo info, String password) {
        GoIPDevice device = goIpDevice;
        // Firmware below WifiConfigWithoutReboot, or a device lacking the firmware revision
        // characteristic, uses configureWifi; newer firmware joins through provisionWifiWithJoin.
        // Needs an attached device.
        if (device.getCharacteristic(device.getAid(), GoIPUuids.FIRMWARE_REVISION) == null || !hasFeature(FirmwareFeature.WifiConfigWithoutReboot)) {
            return WifiProvisioner.configureWifi(goIpDevice, info.getSsid(), info.getSecurity(), password);
        }
        return WifiProvisioner.provisionWifiWithJoin(goIpDevice, info.getSsid(), info.getSecurity(), password);
    }

    /**
     * Asks the product for its network address once; callers add their own retries.
     */
    public io.reactivex.Observable<IpAddressResult> fetchWifiConfig() {
        return WifiProvisioner.requestIpAddress(goIpDevice, 0, 0);
    }

    public io.reactivex.Observable<ProvisionStep> provisionWifi(WifiNetworkInfo info, String password) {
        GoIPDevice device = goIpDevice;
        // Takes the reboot-based path when the device is currently on BLE.
        return provisionWifi(info, password, device != null && device.getTransportType() == GoIPTransportType.BLE);
    }

    public io.reactivex.Observable<ProvisionStep> provisionWifi(WifiNetworkInfo info, String password, boolean overBle) {
        if (overBle) {
            return WifiProvisioner.provisionWifiWithReboot(goIpDevice, info.getSsid(), info.getSecurity(), password);
        }
        return WifiProvisioner.configureWifiAsync(goIpDevice, info.getSsid(), info.getSecurity(), password);
    }

    public boolean isOtaInProgress() {
        if (goIpDevice == null) {
            return false;
        }
        return goIpDevice.is(GoIPDeviceState.PERFORMING_OTA) || this.otaInProgress;
    }

    public boolean isScanningWifi() {
        return isState(GoIPDeviceState.SCANNING_WIFI);
    }

    /**
     * Reads the accessory information service and then requests the OTA status.
     */
    public boolean refreshAccessoryInfo(AbstractDevice.ResultCallback callback) {
        // Reads cached characteristic values; a missing characteristic throws, keeps the fields
        // read before it, and skips the registration check. requestOtaStatus and the callback run
        // either way.
        GoIPDevice device = goIpDevice;
        boolean success = false;
        if (device == null) {
            return false;
        }
        try {
            GoIPService service = device.getService(device.getAid(), GoIPUuids.ACCESSORY_SERVICE);
            this.model = service.getCharacteristic(GoIPUuids.MODEL).getValue_String();
            serialNumber = service.getCharacteristic(GoIPUuids.SERIAL_NUMBER).getValue_String();
            manufacturer = service.getCharacteristic(GoIPUuids.MANUFACTURER).getValue_String();
            firmwareVersion = service.getCharacteristic(GoIPUuids.FIRMWARE_REVISION).getValue_String();
            hardwareRevision = service.getCharacteristic(GoIPUuids.HARDWARE_REVISION).getValue_String();
            checkRegistration();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestOtaStatus();
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
        return success;
    }

    public void refreshState() {
        // Runs once per connection: queriesDone turns true after a full pass and is reset by
        // attach, initialization, disconnects and connection failures.
        if (queriesDone) {
            return;
        }
        // Over BLE or with no transport the refresh only proceeds when BLE is allowed.
        if ((getTransportType() != GoIPTransportType.WIFI) && (getTransportType() != GoIPTransportType.IOT) &&
                !bleAllowed) {

            return;
        }

        // The clock is written before any component refreshes.
        sendTimestamp();

        if (components == null) {
            return;
        }

        try {
            for (DeviceFeature component : components) {
                component.refreshState();
            }
        } catch (Exception e) {
            // Recovery escalates per failure through recoveryStep; in every case goIpDevice is
            // dropped afterwards, so the product stays detached until attachDevice runs again.
            switch (recoveryStep) {
                case None:
                    goIpDevice.reboot();
                    recoveryStep = RecoveryStep.Rebooted;
                    break;
                case Rebooted:
                    if (!SetupFlow.needsHubSetup()) {
                        showServicesBrokenDialog();
                        recoveryStep = RecoveryStep.ShownDialog;
                    }
                        goIpDevice.disconnect();
                    break;
                case ShownDialog:
                        goIpDevice.disconnect();
                    break;
            }
            AnalyticsLogger.logProductFirmware(this);
            goIpDevice = null;
            return;
        }

        // Notify is enabled for every registered key, and the in-progress flag and grace window
        // are cleared now that the device answered.
        enableNotifications();

        otaInProgress = false;
        queriesDone = true;
        reachableUntil = 0;
    }

    private void enableNotifications() {

        for (CharacteristicKey key : notifyCallbacks.keySet()) {
            goIpDevice.enableNotify(key.getAid(), key.getIid(), null);
        }
    }

    long getAid() {
        return goIpDevice.getAid();
    }

    /**
     * @param aid
     * @param iid
     * @param value
     */
    void writeValue(final DeviceFeature owner, final long aid, final long iid, final Object value) {
        // Plain write with no events and no second iid.
        writeValueWithLong(owner, aid, iid, value, null);
    }

    void writeValueWithEnums(final DeviceFeature owner, final long aid, final long iid, final Object value, Enum successEvent, Enum failureEvent) {
        writeValueFull(owner, aid, iid, value, successEvent, failureEvent, null);
    }


    /**
     * secondIid is a second iid on the same aid. It is stamped with the write time too, so its notifies
     * are held back as well.
     */
    void writeValueWithLong(final DeviceFeature owner, final long aid, final long iid, final Object value, Long secondIid) {
        sendWrite(owner, new CharacteristicKey(aid, iid), value, null, null, secondIid);
    }

    void writeValueFull(final DeviceFeature owner, final long aid, final long iid, final Object value, Enum successEvent, Enum failureEvent, Long secondIid) {
        sendWrite(owner, new CharacteristicKey(aid, iid), value, successEvent, failureEvent, secondIid);
    }

    /**
     * Coalesces per key: the value is always stored as pending, but while a write for the key is
     * in flight and the last send is under 10 s old it returns, and handleWriteResponse sends the
     * latest value on acknowledgement. Writes of 10, 20, 30 in quick succession send 10, then 30
     * once 10 is acknowledged.
     */
    private void sendWrite(final DeviceFeature owner, final CharacteristicKey characteristicKey, final Object value, Enum successEvent, Enum failureEvent, Long secondIid) {

        GoIPDevice device = goIpDevice;
        // Without a device the write is dropped with no owner callback.
        if (device == null){
            return;
        }

        synchronized (lock) {

            Object prevValue = pendingWrites.get(characteristicKey);

            pendingWrites.put(characteristicKey, value);

            long now = System.currentTimeMillis();

            Long lastWriteTimeObj = lastWriteTime.get(characteristicKey);
            long lastWriteTimeRaw = lastWriteTimeObj != null ? lastWriteTimeObj : 0;
            long timeSinceLastWrite = now - lastWriteTimeRaw;

            // An in-flight write older than 10 s no longer blocks; the new value is sent on top of
            // it.
            if (prevValue != null && timeSinceLastWrite < 10000) {
                return;
            } else {
                lastWriteTime.put(characteristicKey, now);

                if (secondIid != null) {

                    CharacteristicKey secondKey = new CharacteristicKey(characteristicKey.getAid(), secondIid);
                    lastWriteTime.put(secondKey, now);
                }

                WriteRequest writeRequest = new WriteRequest(characteristicKey.getAid(), characteristicKey.getIid(), value);
                WriteResponseHandler response = new WriteResponseHandler(this, characteristicKey, value, owner, successEvent, failureEvent, secondIid);
                MethodResult result = device.send(writeRequest, response);

                // A request the device does not accept clears the pending marker and reports
                // failure to the owner; the failure event goes to the EventBus with this product,
                // and only when an owner is given.
                if (result != MethodResult.SUCCESS) {
                    pendingWrites.remove(characteristicKey);
                    if (owner != null) {
                        owner.onCharacteristicChanged(false, characteristicKey, value);
                        if (failureEvent != null)
                            EventBus.getInstance().postWithArgs(failureEvent, this);
                    }
                }
            }
        }
    }

    /**
     * Entry point for WriteResponseHandler once the device answers.
     */
    public void writeResponseCallback(CharacteristicKey characteristicKey, Object value, DeviceFeature owner, Enum successEvent, Enum failureEvent, Long secondIid, WriteResponse writeResponse) {

        handleWriteResponse(characteristicKey, value, owner, successEvent, failureEvent, secondIid, writeResponse);
    }

    /**
     * Removing the pending value first lets the follow-up sendWrite send at once instead of
     * coalescing. If a newer value arrived meanwhile, it is sent now. The owner is told about the
     * acknowledged value, not the newer value. Success needs both wasSuccess and wereAllSuccessful.
     */
    private void handleWriteResponse(final CharacteristicKey characteristicKey, Object value, DeviceFeature owner, Enum successEvent, Enum failureEvent, Long secondIid, WriteResponse writeResponse) {

        synchronized (lock) {

            // Restamping on the answer restarts the 1500 ms notify hold from the response time.
            lastWriteTime.put(characteristicKey, System.currentTimeMillis());

            Object prevValue = pendingWrites.get(characteristicKey);

            pendingWrites.remove(characteristicKey);

            if (prevValue != null) {

                // An equal newer value is not resent; the acknowledgement already covers it.
                if (!prevValue.equals(value)) {
                    sendWrite(owner, characteristicKey, prevValue, successEvent, failureEvent, secondIid);
                }
            }

            if (writeResponse.wasSuccess() && writeResponse.wereAllSuccessful()) {
                if (owner != null) {
                    owner.onCharacteristicChanged(true, characteristicKey, value);
                    if (successEvent != null) {
                        owner.notifyEvent(successEvent);
                    }
                }
            } else {
                if (owner != null) {
                    owner.onCharacteristicChanged(false, characteristicKey, value);
                    if (failureEvent != null) {

                        owner.notifyEvent(failureEvent);
                    }
                }
            }
        }
    }
    // endregion

    // region Getters
    public GoIPTransportType getTransportType() {
        // Reports NULL when no device is attached.
        if (goIpDevice == null) {
            return GoIPTransportType.NULL;
        }
        return goIpDevice.getTransportType();
    }

    /**
     * Without a device or transport, Connecting while DeviceManager scans and Unreachable
     * otherwise; INITIALIZED is Reachable and CONNECTING_OVERALL or RECONNECTING is Connecting.
     */
    public Reachability getReachability() {
        if (goIpDevice == null || goIpDevice.getTransportType() == GoIPTransportType.NULL) {
            if (DeviceManager.getInstance().isScanInProgress()) {
                return Reachability.Connecting;
            }
            return Reachability.Unreachable;
        }
        if (goIpDevice.is(GoIPDeviceState.INITIALIZED)) {
            return Reachability.Reachable;
        }
        if (goIpDevice.isAny(GoIPDeviceState.CONNECTING_OVERALL, GoIPDeviceState.RECONNECTING)) {
            if ((!goIpDevice.is(GoIPDeviceState.CONNECTING_OVERALL) || goIpDevice.is(GoIPDeviceState.RECONNECTING)) && goIpDevice.is(GoIPDeviceState.RECONNECTING)) {
                goIpDevice.is(GoIPDeviceState.CONNECTING_OVERALL);
            }

            return Reachability.Connecting;
        }
        return Reachability.Unreachable;
    }

    /**
     * Softens getReachability: inside the delayReachability window anything short of Reachable
     * reads Connecting; after it, a device applying an OTA reads Connecting, and so does a
     * detached product whose connecting hint is set.
     */
    public Reachability getEffectiveReachability() {
        Reachability r = getReachability();
        if (r == Reachability.Reachable) {
            return r;
        }
        if (reachableUntil < System.currentTimeMillis()) {
            if (goIpDevice != null && goIpDevice.is(GoIPDeviceState.APPLYING_OTA)) {
                return Reachability.Connecting;
            }

            if ((goIpDevice == null) && (connectingHint)) {
                if (r == Reachability.Unreachable) {
                    return Reachability.Connecting;
                }
            }
            return r;
        }
        return Reachability.Connecting;
    }

    public boolean isReachable() {
        return getReachability() == Reachability.Reachable;
    }

    public boolean isReachableWithGrace() {
        return getEffectiveReachability() == Reachability.Reachable;
    }

    public String getPairingId() {
        return this.pairingId;
    }

    public String getModel() {
        if (this.model != null) {
            return this.model;
        }
        // Falls back to the product type's id until accessory info has been read.
        return getProductType().getProductId();
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean renamePairing(final String oldId, final String newId) {
        // Matches the old id case-insensitively; needs a non-null pairingId.
        if (pairingId.equalsIgnoreCase(oldId)) {
            pairingId = newId;
            return true;
        }
        return false;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getExternalFirmwareVersion() {
        return externalFirmwareVersion;
    }

    /**
     * Index -1 returns the first component of the class whatever its index.
     */
    public <T extends DeviceFeature> T getComponent(Class<? extends DeviceFeature> featureClass) {
        return getComponent(featureClass, -1);
    }

    /**
     * With index = -1 the first instance of the class is returned. A component with index -1
     * matches any index. For example, (PowerInfoFeature, 2) returns the second instance on ordinal 8 and the
     * index -1 one on ordinal 0. The cast to T is unchecked.
     */
    public <T extends DeviceFeature> T getComponent(Class<? extends DeviceFeature> featureClass, int index) {

        for (DeviceFeature component : components) {

            if (featureClass.isInstance(component)) {
                if (index == -1 || component.getSwitchIndex() == -1 || component.getSwitchIndex() == index) {
                    return (T) component;
                }
            }
        }
        return null;
    }

    public boolean isState(final GoIPDeviceState state) {
        if (goIpDevice == null) {
            return false;
        }
        return goIpDevice.is(state);
    }

    public boolean isAnyState(final GoIPDeviceState... states) {
        if (goIpDevice == null) {
            return false;
        }
        return goIpDevice.isAny(states);
    }

    /**
     * True while connecting overall or once initialized.
     *
     * @return
     */
    public boolean isConnecting() {

        // The second state list only logs; it never makes the result true.
        if (goIpDevice == null) {
            return false;
        }
        if (goIpDevice.isAny(GoIPDeviceState.CONNECTING_OVERALL, GoIPDeviceState.INITIALIZED)) {
            return true;
        }
        if (goIpDevice.isAny(
                GoIPDeviceState.CONNECTING,
                GoIPDeviceState.RECONNECTING,
                GoIPDeviceState.CONNECTED,
                GoIPDeviceState.DISCOVERING_SERVICES,
                GoIPDeviceState.AWAITING_PROXIMITY,
                GoIPDeviceState.PAIRING,
                GoIPDeviceState.PAIRED
        )) {

            Logger.log("Returning NOT connected or initalized, but we WOULD have returned connected " +
                    "with old logic.  States are " + goIpDevice.toString());
        }
        return false;
    }

    /**
     * Builds fresh view objects on each call, one or two per product type; an unlisted type yields
     * an empty list. This switches on the constant, whereas initComponents uses the ordinal.
     */
    public List<AbstractDevice> createComponents() {
        final List<AbstractDevice> components = new ArrayList<>();
        switch (productType) {
            case WallSwitch:
                components.add(new WallSwitch(this));
                break;
            case CarCharger:
                components.add(new CarCharger(this));
                break;
            case Dimmer:
                components.add(new Dimmer(this));
                break;
            case FanSwitch:
                components.add(new SmartFan(this));
                components.add(new SmartFanLight(this));
                break;
            case InstantSwitch:
                components.add(new InstantSwitch(this));
                break;
            case VoiceSwitch:
                components.add(new VoiceSwitch(this));
                break;
            case Outlet:
                components.add(new OutletTop(this));
                components.add(new OutletBottom(this));
                break;
            case Thermostat:
                components.add(new Thermostat(this));
                break;
            case Socket:
                components.add(new Socket(this));
                break;
            case Switch:
                components.add(new Switch(this));
                break;
            case OutdoorSwitch:
                components.add(new OutdoorSwitch(this));
                break;
            default:
                break;
        }
        return components;
    }


    /**
     * Checks internal first; both checks need a WIFI, Reachable device.
     */
    public boolean isFirmwareUpdateAvailable() {
        return needsOtaUpdate(false) || needsOtaUpdate(true);
    }

    public int getRssi() {
        // Returns -90 when no device is attached.
        return goIpDevice != null ? goIpDevice.getRssi() : -90;
    }

    /**
     * Order decides: no available update reads UpToDate even mid-OTA; an update with none running
     * is UpdateAvailable; during an OTA, APPLYING_OTA reads Installing and anything else
     * Downloading.
     */
    public FirmwareUpdateState getFirmwareStatus() {
        if (!isFirmwareUpdateAvailable()) {
            return FirmwareUpdateState.UpToDate;
        } else if (!isOtaInProgress()) {
            return FirmwareUpdateState.UpdateAvailable;
        } else if (goIpDevice.is(GoIPDeviceState.APPLYING_OTA)) {
            return FirmwareUpdateState.Installing;
        } else {
            return FirmwareUpdateState.Downloading;
        }
    }
    // endregion

    // region Requests


    public MethodResult sendRequest(GoIPRequest request, ResponseListener responseListener) {
        // Needs an attached device.
        return goIpDevice.send(request, responseListener);
    }

    public GoIPDevice getGoIPDevice() {
        return goIpDevice;
    }

    // endregion

    // region Getters & Setters
    public ProductType getProductType() {
        return productType;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * Returns registrationNeeded, which the registration check sets true when the server answers
     * 1.
     */
    public boolean isRegistered() {
        return registrationNeeded;
    }

    public void setRegistrationNeeded(boolean registrationNeeded) {
        // Only a change posts REGISTERED_PRODUCT.
        if (this.registrationNeeded == registrationNeeded) {
            return;
        }
        this.registrationNeeded = registrationNeeded;
        EventBus.getInstance().postWithArgs(DeviceEvent.REGISTERED_PRODUCT, this);
    }

    /**
     * The outcome of a registration the user sent (not of the registration check).
     */
    public void postRegistrationResult(boolean success) {
        // postValue may be called from any thread; observers get the value on the main thread, and
        // when several posts land before dispatch only the last is delivered.
        registrationResult.postValue(success);
    }

    public LiveData<Boolean> getRegistrationResult() {
        return registrationResult;
    }

    public void setReachabilityHint(boolean connecting) {
        // The hint only matters while detached; attachDevice clears it.
        this.connectingHint = connecting;
        EventBus.getInstance().postWithArgs(DeviceEvent.REACHABILITY_CHANGED, this);
    }

    public void setPendingStateCallback(boolean pendingStateCallback) {
        this.pendingStateCallback = pendingStateCallback;
    }

    public void connect() {
        connect(null);
    }

    public void connect(ConnectedCallback callback) {
        Logger.log("++-- Device connect called");
        if (goIpDevice == null) {
            Logger.log("Got a connect request to a device we haven't discovered.");
            return;
        }
        // Ignored when already connecting or initialized over WIFI, or while the device commits an
        // OTA, keeping the previous callback; otherwise the callback replaces any earlier one, a
        // null one included.
        if (isConnecting() && (getTransportType() == GoIPTransportType.WIFI)) {
            Logger.log("Got a connect request while already connecting.  Ignoring.");
            return;
        }
        if (goIpDevice.is(GoIPDeviceState.COMMITTING_OTA)) {
            Logger.log("Got a connect while device is committing OTA.  Ignoring.");
            return;
        }

        Logger.log("Connecting");
        this.connectedCallback = callback;
        goIpDevice.connectTransports();
        touchActivity();
    }

    public void disconnect() {
        if (goIpDevice != null) {
            goIpDevice.disconnect();
        }
        touchActivity();
    }

    /**
     * Attaches the GoIP device if its pairing id matches this product's.
     */
    boolean attachDevice(GoIPDevice device) {
        if (device == null) {
            return false;
        }
        // A device with a different pairing id is refused; the second constructor copies the id
        // first so its own device passes.
        if (!device.getPairingId().equals(pairingId)) {
            return false;
        }

        if (goIpDevice != null) {
            Logger.log("!!! changing GoIP devices for hd " + pairingId + " from " + goIpDevice + " to " + device);
        } else {
            Logger.log("setting device for hd " + pairingId + " to " + device);
        }
        goIpDevice = device;
        // Rewires failure, update and notification listeners to this product and clears
        // queriesDone so the next initialization refreshes fully.
        goIpDevice.setConnectionFailListener(f -> onConnectionFail(f));
        queriesDone = false;
        goIpDevice.setUpdateListener(this);

        installNotifyListener();

        connectingHint = false;
        EventBus.getInstance().postWithArgs(DeviceEvent.REACHABILITY_CHANGED, this);

            return true;
        }

    private void installNotifyListener() {

        Logger.logTagged("++NOTIF", "Installed notify listener for " + pairingId);
        goIpDevice.setNotificationListener(n -> onNotifications(n));
    }
        // endregion

    public String describeConnections() {
        // Pairing id p1 with views named A and B gives "[hd: p1A, B)]"; with no live views, "[hd:
        // p1<null>)]". The AtomicBoolean is a mutable flag the anonymous visitor can change.
        StringBuilder strb = new StringBuilder();
        strb.append("[hd: ");
        strb.append(pairingId);
        final AtomicBoolean printedComma = new AtomicBoolean(false);
        forEachConnection(new ConnectionVisitor() {

            @Override
            public void visit(AbstractDevice connection) {

                if (printedComma.get()) {
                    strb.append(", ");
                }
                strb.append(connection.getCustomNameLiveData().getValue());
                printedComma.set(true);
            }
        });
        if (!printedComma.get()) {
            strb.append("<null>");
        }
        strb.append(")]");
        return strb.toString();
    }

    public int countConnections() {
        // Prunes cleared references first, so the size counts only live views.
        forEachConnection(null);
        return connectionListeners.size();
    }

    public void addConnection(AbstractDevice device) {
        // Each call adds a new weak reference; WeakReference compares by identity, so adding the
        // same view twice stores it twice.
        connectionListeners.add(new WeakReference<AbstractDevice>(device));
    }

    public void forgetDevice() {

        if (goIpDevice != null) {
            // Tears down every transport and removes the device from the GoIP manager's cache, but
            // keeps goIpDevice set.
            goIpDevice.nukeAllTransportsFromOrbit();
            goIpDevice.getManager().removeDeviceFromCache(pairingId);
        }
    }

    public void forgetFromCache() {

        Logger.log("--== !!!DELETING device " + pairingId + " from cache");

        // Removes this product from DeviceManager.
        DeviceManager.getInstance().removeDevice(this);
    }

    public boolean isDeviceAttached() {
        return goIpDevice != null;
    }

    public String getIpAddress() {
        return GoIPHack.getIpAddress(goIpDevice);
    }

    public boolean hasPaired() {
        if (goIpDevice != null) {
            return goIpDevice.hasPaired();
        }

        return false;
    }

    public boolean hasWifiPairing() {
        // Returns the HAP pairing flag, the same value as isSchedulingRestricted.
        return hasHapPairing;
    }



    // region Interfaces

    public interface ConnectedCallback {

        /**
         * Called from onInitialized on every initialization while it stays registered through
         * connect.
         */
        void onConnected();
    }


    interface ValueCallback {

        /**
         * Receives notified values, possibly delayed by the write hold, on the notifying thread or
         * on the main looper.
         */
        void onValue(Object value);
    }

    abstract static class ConnectionVisitor {

        public abstract void visit(AbstractDevice connection);
    }

    // endregion



}
