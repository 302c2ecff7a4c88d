/*
 * Coordinates GoIP devices over BLE, Wifi and IoT transports through one shared instance that
 * get() creates or reuses. The constructor builds the keystore, device and scan managers and the
 * handlers, then applies the config. It then starts a self-reposting loop on a background thread
 * that ticks the device and scan managers every m_updateRate milliseconds. Manager state is a set
 * of flags in P_GoIPManagerStateManager, changed in startChange/complete brackets, and the BLE
 * scanning flag also follows BleManager state events. Listener events are posted to the main
 * thread, and shutdown() stops the loop, the socket, Wifi and IoT managers, and clears the shared
 * instance.
 */
package com.cyritro.gattoip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.conduit.ControllerConduit;
import app.conduit.IotDevice;
import app.conduit.IotDevice.ReadyListener;
import app.conduit.IotService;
import app.crypto.DerivedCoin;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.gattoip.GoIPManagerConfig.GoipScanFilter;
import com.cyritro.gattoip.TransportDetectionListener.ConnectedAction;
import com.cyritro.gattoip.TransportDetectionListener.DetectAction;
import com.cyritro.gattoip.TransportDetectionListener.FailAction;
import com.cyritro.gattoip.TransportDetectionListener.TransportDetectionEvent;
import com.cyritro.gattoip.util.Event;
import com.cyritro.gattoip.util.GoIPListener;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.gattoip.util.Percent;
import com.cyritro.gattoip.util.State;
import com.cyritro.gattoip.util.Utils_String;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.annotations.Immutable;
import com.cyritro.sweetblue.annotations.Nullable;
import com.cyritro.sweetblue.utils.BluetoothEnabler;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import static com.cyritro.gattoip.GoIPManagerState.BLE_READY;
import static com.cyritro.gattoip.GoIPManagerState.IOT_NOT_AVAILABLE;
import static com.cyritro.gattoip.GoIPManagerState.IOT_READY;
import static com.cyritro.gattoip.GoIPManagerState.SCANNING_BLE;
import static com.cyritro.gattoip.GoIPManagerState.SCANNING_WIFI;

/**
 * Only one instance is meant to exist: the constructor is private and instances come from the
 * static get methods.
 */
public final class GoIPManager {

    private static final String QR_DELIMITER = "---";

    /**
     * Log tag used by ASSERT and by the "already scanning" debug messages.
     */
    private static final String TAG = "GoIPManager";

    /**
     * Const reference to the app context, so we don't have to continuously deal with making a new one, and passing it around
     */
    private final Context m_applicationContext;

    /**
     * Local handles to the singleton/internal manager
     */
    private final P_GoIPKeyStore m_keyStore;
    /**
     * Both managers are built with this instance and are ticked by update() in device-then-scan
     * order.
     */
    private final P_GoIPDeviceManager m_deviceMngr;
    private final P_GoIPScanManager m_scanMngr;

    /**
     * Written by the update thread at the start of each tick and read through currentTime();
     * volatile makes the latest tick time visible to other threads. It stays 0 until the first
     * tick, m_updateRate ms after construction.
     */
    private volatile long m_currentTime;

    /**
     * Listener for all device state events
     */
    private DeviceStateListener m_deviceStateCatchall;

    /**
     * Listener for all errors
     */
    private ErrorListener m_errorListener;

    /**
     * Handler running the manager's update loop
     */
    private final P_ThreadHandler m_UpdateHandler;

    /**
     * Set by LifecycleListener: false after any activity pauses, true after any activity resumes.
     * It is false until the first resume after construction.
     */
    private boolean m_foregrounded;

    /**
     * Config data for the GoipManager
     */
    private GoIPManagerConfig m_config;

    /**
     * Values found in {@link #m_config}, but cached for faster lookups.
     */
    private long m_updateRate;

    /**
     * Reacquired with the config's bleManagerConfig each time the config is applied, and its state
     * listener is installed again at the same time.
     */
    private BleManager m_bleManager;

    /**
     * The IoT manager
     */
    private final IotService m_iotMngr;
    /**
     * Null until initIotController runs; onIotDevicePaired creates it only while it is still null.
     */
    private ControllerConduit mIotController;

    /**
     * Only the top listener receives manager state events; pushing saves the previous one, and
     * popping makes it active again.
     */
    private Stack<ManagerStateListener> mManagerStateStack;

    /**
     * Pushed and popped like the manager state stack, but transport handling in this class reads
     * each device's own listener, not this stack.
     */
    private Stack<TransportDetectionListener> mTransportDetectionStack;

    /**
     * Kept so shutdown() can unregister the same callbacks instance that was registered.
     */
    private LifecycleListener m_lifeCycleListener;

    /**
     * Must exist before initConfigDependantMembers runs, because that method pushes
     * IOT_NOT_AVAILABLE through it.
     */
    private final P_GoIPManagerStateManager mStateManager;

    /**
     * Passed to initIotController when the first IoT device is paired; setting it after the
     * controller exists does not reach that controller.
     */
    private IotDevice.ReadyListener mIotReadyListener;

    private GoIPLogger m_logger;

    /**
     * Taken once in the constructor from P_WifiManager.get and used for discovery type and
     * shutdown calls.
     */
    private final P_WifiManager m_mngr_wifi;

    /**
     * The singleton instance
     */
    private static GoIPManager s_instance;

    /**
     * Called directly, on the caller's thread, by postIncompatibleDevice, not posted to the main
     * thread like the other listeners.
     */
    private IncompatibleDeviceListener mIncompatibleListener;

    /**
     * This handler is for running anything on the main thread (StateListener, DeviceStateListener, etc)
     */
    private final P_UIHandler m_handler;

    /**
     * Returned as the live map by getBehaviorMap, so callers change this same map.
     */
    private Map<Long, AddBehavior> mDefaultAddBehaviorMap;

    /**
     * Returns the existing instance whatever context is passed; only the first call (or the first
     * after shutdown) builds one with a default config.
     */
    public static GoIPManager get(Context context)
    {
        if (s_instance != null) {
            return s_instance;
        }
        else {
            return s_instance = new GoIPManager(context, new GoIPManagerConfig());
        }
    }

    /**
     * With an existing instance, the new config replaces the old one and the config-dependent
     * members are rebuilt. Otherwise the instance is built with this config.
     */
    public static GoIPManager get(Context context, GoIPManagerConfig config)
    {
        if (s_instance != null) {
            s_instance.setConfig(config);
        }
        else {
            s_instance = new GoIPManager(context, config);
        }
        return s_instance;
    }

    /**
     * Returns null before the first public get call and after shutdown() has cleared the instance.
     */
    static GoIPManager get() { return s_instance; }

    /**
     * Constructs the GoIPManager with the passed in config settings.
     */
    private GoIPManager(final Context context, GoIPManagerConfig config)
    {
        // The application context is kept so the manager does not hold an Activity; registering
        // lifecycle callbacks then casts it to Application.
        m_applicationContext = context.getApplicationContext();
        registerComponentCallbacks();
        m_config = config;
        m_handler = new P_UIHandler(config.unitTest);
        m_UpdateHandler = new P_ThreadHandler("GoIPManager Update Thread");
        m_keyStore = new P_GoIPKeyStore(context);
        // The device and scan managers receive this instance while it is still being constructed.
        m_deviceMngr = new P_GoIPDeviceManager(this);
        m_scanMngr = new P_GoIPScanManager(this);
        m_logger = new GoIPLogger(this);
        m_mngr_wifi = P_WifiManager.get(context.getApplicationContext());
        mTransportDetectionStack = new Stack<>();
        m_iotMngr = IotService.initialize(context, config.iotConfig);

        mManagerStateStack = new Stack<>();
        mStateManager = new P_GoIPManagerStateManager(this);
        mDefaultAddBehaviorMap = new HashMap<>();

        // Runs after the IoT service, the Wifi manager and the state manager exist, because it
        // uses all three.
        initConfigDependantMembers();

        // Started last, so the first tick sees a fully built manager; the tick fires m_updateRate
        // ms later.
        postUpdate();
    }

    /**
     * Initializes members related to the GoipManagerConfig.
     */
    private void initConfigDependantMembers()
    {
        // Falls back to 25 ms when no interval is configured; e.g. an interval of 100 ms gives 100
        // ms ticks. The socket thread manager is given the same rate.
        m_updateRate = m_config.updateLoopInterval == null ? 25 : m_config.updateLoopInterval.millis();
        P_SocketThreadManager.get().setUpdateRate(m_updateRate);
        // IoT logging is false whenever useIot is false; otherwise iotLogging wins when set. For
        // example, useIot true, iotLogging null and loggingEnabled true gives true.
        m_iotMngr.getConfig().loggingEnabled = (getConfig().useIot) && (getConfig().iotLogging != null ? getConfig().iotLogging : getConfig().loggingEnabled);
        // With IoT off the flag is added. With IoT on it is removed only if present, so reapplying
        // a config with IoT enabled makes no removal when the flag is already absent.
        if (!getConfig().useIot)
            pushAddStates(IOT_NOT_AVAILABLE);
        else if (is(IOT_NOT_AVAILABLE))
            pushRemoveStates(IOT_NOT_AVAILABLE);
        m_mngr_wifi.setDiscoveryType(m_config.discoveryType);
        // Fetched again on every config change, so the BLE state listener below is installed on
        // whichever instance BleManager.get returns.
        m_bleManager = BleManager.get(m_applicationContext, getConfig().bleManagerConfig);
        setupBleStateListener();
        // Encryption logging follows loggingEnabled unless encryptionLogging is set explicitly.
        EncryptUtil.setLoggingEnabled(getConfig().encryptionLogging == null ? getConfig().loggingEnabled : getConfig().encryptionLogging);
    }

    /**
     * Returns the top of the stack, or null when it is empty; the size check avoids the
     * EmptyStackException that peek throws on an empty Stack.
     */
    final TransportDetectionListener getTransportDetectionListener()
    {
        if (mTransportDetectionStack.size() > 0)
            return mTransportDetectionStack.peek();
        return null;
    }

    /**
     * The transport handlers below use this per-device listener; a null result means the event is
     * ignored.
     */
    private final TransportDetectionListener getDeviceTransportDetectionListener(GoIPDevice device)
    {
        return device.getTransportDetectionListener();
    }

    private boolean notScanning()
    {
        return !isAny(SCANNING_BLE, SCANNING_WIFI);
    }

    /**
     * Creates the postDelayed call on the update handler
     */
    private void postUpdate()
    {
        // Schedules exactly one tick. update() schedules the next one, forming a loop that ends
        // only when shutdown() quits the handler. The delay is read at posting time, so a new
        // config's rate applies from the following tick.
        m_UpdateHandler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // Stored before update() runs so currentTime() reads the same value that the tick
                // passes to the managers.
                m_currentTime = System.currentTimeMillis();
                update(m_currentTime);
            }
        }, m_updateRate);
    }

    /**
     * Adds the passed in states to the state manager.
     */
    private void pushAddStates(GoIPManagerState... states)
    {
        // A null array is ignored; all given states are applied inside one startChange/complete
        // bracket rather than one change per state.
        if (states != null)
        {
            mStateManager.startChange();
            mStateManager.addAll(states);
            mStateManager.complete();
        }
    }

    /**
     * Removes the passed in states from the state manager.
     */
    private void pushRemoveStates(GoIPManagerState... states)
    {
        // Same bracketing as pushAddStates, for removal.
        if (states != null)
        {
            mStateManager.startChange();
            mStateManager.removeAll(states);
            mStateManager.complete();
        }
    }

    /**
     * Registers the lifecycle callbacks that keep m_foregrounded current; this relies on the
     * application context being an Application.
     */
    private void registerComponentCallbacks()
    {
        ((Application)m_applicationContext).registerActivityLifecycleCallbacks(m_lifeCycleListener = new LifecycleListener());
    }

    /**
     * Keeps SCANNING_BLE in step with the BLE manager. When BleManager stops scanning, the flag is
     * cleared even if stopBleScan here was never called.
     */
    private void setupBleStateListener()
    {
        m_bleManager.setListener_State(new com.cyritro.sweetblue.ManagerStateListener()
        {
            @Override
            public void onEvent(StateEvent event)
            {
                // Each branch fires only on a mismatch, so repeated state events while already in
                // step change nothing.
                if (m_bleManager.isScanning() && !mStateManager.is(SCANNING_BLE))
                {
                    mStateManager.startChange().add(SCANNING_BLE).complete();
                    // The two conditions exclude each other, so returning here skips nothing.
                    return;
                }
                if (!m_bleManager.isScanning() && mStateManager.is(SCANNING_BLE))
                {
                    mStateManager.startChange().remove(SCANNING_BLE).complete();
                }
            }
        });
    }

    /**
     * Ticks devices before the scan manager. The next tick is scheduled only after both return.
     */
    private void update(long currentTime)
    {
        m_deviceMngr.onUpdate(currentTime);
        m_scanMngr.onUpdate(currentTime);
        postUpdate();
    }

    /**
     * Only logs the message as an error when the condition is false; it never throws.
     */
    public final void ASSERT(boolean condition, String message)
    {
        if (!condition)
            getLogger().e(TAG, message);
    }

    /**
     * Deletes all the keys that have ever been saved to the keystore.
     */
    public final void clearAllPairings()
    {
        m_keyStore.clearAllPairings();
    }

    /**
     * Clears the device cache without asking for a disconnect.
     */
    public final void clearCachedDevices()
    {
        m_deviceMngr.clearAll(false);
    }

    public final void clearCachedDevices(boolean disconnect)
    {
        m_deviceMngr.clearAll(disconnect);
    }

    /**
     * Deletes the given pairing key from the keystore.
     */
    public final void clearPairing(String pairingId)
    {
        m_keyStore.removePairingKeys(pairingId);
    }

    /**
     * Returns the time recorded at the start of the latest tick, or 0 before the first tick.
     */
    final long currentTime()
    {
        return m_currentTime;
    }

    final P_GoIPDeviceManager deviceMgr()    {return m_deviceMngr;}

    /**
     * Disconnects from all devices
     */
    public final void disconnectAll()
    {
        m_deviceMngr.disconnectAll();
    }

    /**
     * Shortcut for a state change that the code itself asked for.
     */
    final void dispatchIntentionalMgrStateEvent(int oldState, int newState)
    {
        dispatchMgrStateEvent(oldState, newState, State.ChangeIntent.INTENTIONAL);

    }

    /**
     * Builds a ManagerStateListener event and posts it to the top listener on the main thread.
     */
    final void dispatchMgrStateEvent(int oldState, int newState, State.ChangeIntent intent)
    {
        String oldStateStr = P_GoIPUtils.toString(oldState, GoIPManagerState.VALUES());
        String newStateStr = P_GoIPUtils.toString(newState, GoIPManagerState.VALUES());
        // Equal masks mean nothing changed; the case is logged through ASSERT and no event is
        // sent.
        if (oldState == newState)
        {
            ASSERT(false, "Old state mask is the same as new state mask. " + newStateStr);
            return;
        }
        // The event mask is the union of old and new bits, then ANDed with the intent's bits. For
        // example, old 0b0101 and new 0b0110 give a union of 0b0111 before masking.
        int stateMask = oldState | newState;
        stateMask &= intent.bits();
        ManagerStateListener.StateEvent event = new ManagerStateListener.StateEvent(this, oldState, newState, stateMask);
        // The listener is read from the stack now, at posting time; if the stack is empty it is
        // null and postEvent drops the event.
        postEvent(getManagerStateListener(), event);
    }

    /**
     * Runs the Bluetooth enabler with no caller filter; it stops once the enabler reports done.
     */
    public final void doBleInit(Activity activity)
    {
        doBleInit(activity, null);
    }

    /**
     * Wraps the caller's filter so BLE_READY is added before the caller sees the final event.
     * Without a filter, the wrapper stops when done and otherwise asks for the next step.
     */
    public final void doBleInit(Activity activity, final BluetoothEnabler.BluetoothEnablerFilter listener)
    {
        BluetoothEnabler.start(activity, new BluetoothEnabler.BluetoothEnablerFilter()
        {
            @Override
            public Please onEvent(BluetoothEnablerEvent event)
            {
                if (event.isDone())
                {
                    // Added before the caller's filter runs, so is(BLE_READY) is already true
                    // inside that callback.
                    pushAddStates(BLE_READY);
                    if (listener != null)
                        return listener.onEvent(event);
                    return Please.stop();
                }
                if (listener != null)
                    return listener.onEvent(event);
                return Please.doNext();
            }
        });
    }

    public final Context getApplicationContext()
    {
        return m_applicationContext;
    }

    final Map<Long, AddBehavior> getBehaviorMap()
    {
        return mDefaultAddBehaviorMap;
    }

    public final BleManager getBleManager()
    {
        return mngr_ble();
    }

    public final List<GoIPDevice> getCachedDevices()
    {
        return m_deviceMngr.getDeviceList();
    }

    public final List<GoIPDevice> getCachedDevices(GoIPTransportType type)
    {
        return m_deviceMngr.getDeviceList(type);
    }

    public final GoIPManagerConfig getConfig()
    {
        return m_config;
    }

    public final GoIPDevice getDevice(String pairingId)
    {
        return m_deviceMngr.get(pairingId);
    }

    public final GoIPDevice getDeviceByIP(InetAddress ip)
    {
        return m_deviceMngr.getByIP(ip);
    }

    final P_GoIPDeviceManager getDeviceManager()
    {
        return m_deviceMngr;
    }

    final ControllerConduit getIotController()   {
        return mIotController;
    }

    public final IotService getIotManager()
    {
        return m_iotMngr;
    }

    /**
     * Converts the local pairing id from hex; the keystore creates and saves one on first use.
     * Returns null when the keystore gives no id.
     */
    public final byte[] getLocalPairingIdBytes()
    {
        String hex = getLocalPairingIdHex();
        if (hex != null)
            return P_GoIPUtils.fromHexString(hex);
        return null;
    }

    public final String getLocalPairingIdHex()
    {
        return m_keyStore.getOrCreateThenSavePairingId_local();
    }

    public final GoIPLogger getLogger()
    {
        return m_logger;
    }

    final ManagerStateListener getManagerStateListener()
    {
        if (mManagerStateStack.size() > 0)
            return mManagerStateStack.peek();
        return null;
    }

    /**
     * Builds an unsaved identity as three hex strings under the keys pairingId, publicKey and
     * privateKey. setNewData is the method that passes such a map to the keystore.
     */
    public final Map<String, String> getNewIdAndKeyPair()
    {
        Map<String, String> map = new HashMap<>(3);
        String uuid = GoIPUuids.random().toString();
        // Replaces the first eight characters of a random UUID string with a fixed eight-character
        // hex prefix, keeping length 36 and the dashes. For example, "12345678-aaaa-…" becomes
        // that prefix followed by "-aaaa-…".
        map.put("pairingId", "414E4420" + uuid.substring(8, uuid.length()));
        // An ED25519 key pair is generated here; both halves are hex-encoded into the map.
        P_GoIPKeyStore.KeyPair pair = m_keyStore.createKeyPair(P_GoIPKeyStore.E_Algorithm.ED25519);
        map.put("publicKey", P_GoIPUtils.toHexString(pair.publicKey));
        map.put("privateKey", P_GoIPUtils.toHexString(pair.privateKey));
        return map;
    }

    public final byte[] getPrivateKeyBytes(String pairingId)
    {
        return m_keyStore.getPrivateKey(pairingId);
    }

    /**
     * Returns null when no private key is stored for the id.
     */
    public final String getPrivateKeyHex(String pairingId)
    {
        byte[] key = getPrivateKeyBytes(pairingId);
        if (key != null)
            return P_GoIPUtils.toHexString(key);
        return null;
    }

    public final byte[] getPublicKeyBytes(String pairingId)
    {
        return m_keyStore.getPublicKey(pairingId);
    }

    /**
     * Returns null when no public key is stored for the id.
     */
    public final String getPublicKeyHex(String pairingId)
    {
        byte[] key = getPublicKeyBytes(pairingId);
        if (key != null)
            return P_GoIPUtils.toHexString(key);
        return null;
    }

    /**
     * Returns the currently set filter for finding/showing certain GoIP devices when scanning.
     * @return The current {@link GoipScanFilter}, or null, indicating no filter.
     */
    public final GoipScanFilter getScanFilter()
    {
        // The transient filter comes from the last startScan_Ble or startScan_Wifi call with a
        // filter argument; those calls also set it to null, which falls back to the config's
        // filter.
        GoipScanFilter filterTransient = m_scanMngr.mScanFilter_transient;
        if (filterTransient != null)
            return filterTransient;
        else
            return m_config.scanFilter;
    }

    public final P_UIHandler getUIHandler()
    {
        return m_handler;
    }

    final P_ThreadHandler getUpdateHandler()
    {
        return m_UpdateHandler;
    }

    /**
     * Lets the device's listener decide what happens once a newly detected transport connects;
     * with no listener the new transport is left as it is.
     */
    final void handleTransportConnected(TransportDetectionEvent e)
    {
        TransportDetectionListener listener = getDeviceTransportDetectionListener(e.device());
        if (listener != null)
        {
            ConnectedAction action = listener.onTransportConnected(e);
            switch(action)
            {
                // All three switch variants go to switchTransport together with the action, which
                // tells it what to do with the old transport.
                case SWITCH_TRANSPORT:
                case SWITCH_AND_DISCONNECT_OLD:
                case SWITCH_AND_INVALIDATE_OLD:
                    e.device().switchTransport(e.transport(), action);
                    break;
                // DISCONNECT_NEW drops the new connection, while INVALIDATE_NEW marks that
                // transport type invalid on the device; any other action does nothing.
                case DISCONNECT_NEW:
                    e.transport().disconnect();
                    break;
                case INVALIDATE_NEW:
                    e.device().invalidateTransport(e.newTransportType());
                    break;
            }
        }
    }

    /**
     * Lets the device's listener decide whether a newly detected transport is kept. Actions other
     * than CONNECT and SAVE leave the transport unattached.
     */
    final void handleTransportDetected(TransportDetectionEvent e)
    {
        TransportDetectionListener listener = getDeviceTransportDetectionListener(e.device());
        if (listener != null)
        {
            DetectAction nextAction = listener.onNewTransportDetected(e);
            PA_GoIPTransport transport = e.transport();
            switch(nextAction)
            {
                case CONNECT:
                    // The transport is initialized with the device's init transaction and attached
                    // before connect, so it already belongs to the device when connection
                    // callbacks run.
                    transport.init(e.device(), e.device().getInitTxn());
                    e.device().addTransport(transport);
                    // A connection failure goes to TransportDetectConnectionFailListener, which
                    // asks the device's listener whether to retry or invalidate.
                    transport.connect(new TransportDetectConnectionFailListener(e.device(), transport));
                    break;
                case SAVE:
                    transport.init(e.device(), e.device().getInitTxn());
                    e.device().addTransport(transport);
                    break;
            }
        }
    }

    public final boolean hasDevice(GoIPDevice device)
    {
        return m_deviceMngr.has(device);
    }

    public final boolean hasDevice(String pairingId)
    {
        // Relies on getDevice returning an object whose isNull() reports that no device with that
        // id is cached.
        return !getDevice(pairingId).isNull();
    }

    /**
     * False when there is no active network or it is not connected; it reads the
     * ConnectivityManager system service.
     */
    final boolean hasInternetAccess()
    {
        NetworkInfo networkInfo = ((ConnectivityManager) m_applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Paired only when the IoT service knows a UUID for the id and the entry loaded for that UUID
     * is non-empty.
     */
    final boolean hasIotPaired(String pairingId)
    {
        UUID uuid = m_iotMngr.findUuid(pairingId);
        return uuid != null && !m_iotMngr.loadEntry(uuid, pairingId).isEmpty();
    }

    /**
     * Creates the IoT controller, stops it and forces a lookup, then attaches a ready listener.
     */
    final void initIotController(final byte portType, final DerivedCoin deriver, final ReadyListener listener)
    {
        mIotController = m_iotMngr.createTransfer(portType, deriver);
        mIotController.stop();
        mIotController.forceLookup();
        mIotController.setReadyListener(new ReadyListener()
        {
            @Override
            public void ready()
            {
                // The ready callback moves to the update thread, so IOT_READY is added there and
                // the caller's listener also runs on the update thread, not the main thread.
                m_UpdateHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pushAddStates(IOT_READY);
                        if (listener != null)
                            listener.ready();
                    }
                });
            }
        });
    }

    public final boolean is(GoIPManagerState state)
    {
        return mStateManager.is(state);
    }

    public final boolean isAll(GoIPManagerState... states)
    {
        return mStateManager.isAll(states);
    }

    public final boolean isAny(GoIPManagerState... states)
    {
        return mStateManager.isAny(states);
    }

    public final boolean isForegrounded()
    {
        return m_foregrounded;
    }

    /**
     * Returns whether the iot controller is ready.
     *
     * @return If Iot is ready to use. Note that this will always return false if you didn't enable IoT support.
     */
    public final boolean isIoTReady()
    {
        // Needs IoT enabled in the config, a created controller, and that controller reporting
        // ready.
        return getConfig().useIot && mIotController != null && mIotController.isReady();
    }

    /**
     * True when the keystore's stored password for the id is empty; this relies on getPassword
     * returning a non-null string.
     */
    public final boolean isPasswordNeeded(String pairingId)
    {
        return m_keyStore.getPassword(pairingId).isEmpty();
    }

    final P_GoIPKeyStore keyStore()	{return m_keyStore;}

    final BleManager mngr_ble()
    {
        return m_bleManager;
    }

    /**
     * Looks the Wifi manager up through P_WifiManager.get on every call rather than returning the
     * field.
     */
    final P_WifiManager mngr_wifi()
    {
        return P_WifiManager.get(m_applicationContext);
    }

    public final GoIPDevice newBleDevice(String name, String pairingId, String macAddress)
    {
        return newBleDevice(name, pairingId, macAddress, null);
    }

    public final GoIPDevice newBleDevice(String name, String pairingId, String macAddress, Object extra)
    {
        return m_deviceMngr.new_fromExplicitCreation_Ble(pairingId, macAddress, name, extra);
    }

    public final void newIotDevice(String pairingId, String name)
    {
        newIotDevice(pairingId, name, null);
    }

    /**
     * With an existing IoT pairing an IoT device is created. Otherwise a null-transport device is
     * created and the discovery listener gets NOT_FOUND for it. Nothing is returned, so callers
     * see the device only through events or the cache.
     */
    public final void newIotDevice(String pairingId, String name, Object extra)
    {
        if (hasIotPaired(pairingId))
            m_deviceMngr.new_fromExplicitIotCreation(pairingId, name, extra);
        else
        {
            GoIPDevice device = newNullTransportDevice(pairingId, name, extra);
            m_scanMngr.dispatch(DiscoveryListener.LifeCycle.NOT_FOUND, device);
        }
    }

    public final GoIPDevice newNullTransportDevice(String pairingId, String name)
    {
        return newNullTransportDevice(pairingId, name, null);
    }

    public final GoIPDevice newNullTransportDevice(String pairingId, String name, Object extra)
    {
        return m_deviceMngr.new_fromExplicitCreation_Null(pairingId, name, extra);
    }

    public final GoIPDevice newWifiDevice(String pairingId, InetAddress address, String name)
    {
        return newWifiDevice(pairingId, address, name, null);
    }

    public final GoIPDevice newWifiDevice(String pairingId, InetAddress address, String name, Object extra)
    {
        return m_deviceMngr.new_fromExplicitCreationOnWifi(pairingId, address, name, extra);
    }

    /**
     * Only the first pairing creates the controller; later pairings keep the controller built with
     * the first portType and deriver.
     */
    final void onIotDevicePaired(byte portType, DerivedCoin deriver)
    {
        if (mIotController == null)
            initIotController(portType, deriver, mIotReadyListener);
    }

    /**
     * Removes and returns the active listener, making the one below it active; Stack.pop throws
     * EmptyStackException when the stack is empty.
     */
    public final ManagerStateListener popListener_managerState()
    {
        return mManagerStateStack.pop();
    }

    /**
     * Same behaviour as popListener_managerState, for the transport detection stack.
     */
    public final TransportDetectionListener popListener_transportDetection()
    {
        return mTransportDetectionStack.pop();
    }

    /**
     * Posts to the catch-all device state listener on the main thread; the event is dropped when
     * no listener is set.
     */
    final void postDeviceStateEvent(final DeviceStateListener.StateEvent event)
    {
        postEvent(m_deviceStateCatchall, event);
    }

    final void postError(GoIPError error, String errorMsg)
    {
        postEvent(m_errorListener, new ErrorListener.ErrorEvent(error, errorMsg));
    }

    /**
     * The listener is captured when the event is posted, not when it runs; the null check happens
     * on the main thread inside the runnable.
     */
    final <T extends Event> void postEvent(final GoIPListener listener, final T event)
    {
        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onEvent(event);
            }
        });
    }

    final void postIncompatibleDevice()
    {
        if (mIncompatibleListener != null)
            mIncompatibleListener.incompatibleDeviceFound();
    }

    final void postToMain(Runnable runnable)
    {
        m_handler.post(runnable);
    }

    final void postToUpdate(Runnable runnable)
    {
        m_UpdateHandler.post(runnable);
    }

    final void postToUpdateDelayed(Runnable runnable, long delay)
    {
        m_UpdateHandler.postDelayed(runnable, delay);
    }

    /**
     * The pushed listener becomes the only one receiving manager state events until it is popped
     * or replaced.
     */
    public final void pushListener_managerState(ManagerStateListener listener)
    {
        mManagerStateStack.push(listener);
    }

    public final void pushListener_transportDetection(TransportDetectionListener listener)
    {
        mTransportDetectionStack.push(listener);
    }

    /**
     * Hands the runner to the shared socket thread manager, which uses the update rate set in
     * initConfigDependantMembers.
     */
    final void registerUpdater(P_SocketThreadManager.SocketRunner runner)    {
        P_SocketThreadManager.get().registerSocket(runner);
    }

    /**
     * Removes a device from the manager's cache.
     */
    public final void removeDeviceFromCache(String pairingId)
    {
        // Does nothing when no device with that id is cached.
        GoIPDevice device = getDevice(pairingId);
        if (!device.isNull())
            m_deviceMngr.remove(device);
    }

    final P_GoIPScanManager scanMgr()
    {
        return m_scanMngr;
    }

    /**
     * Reapplies every config-dependent member, including reacquiring BleManager and rewiring its
     * state listener.
     */
    public final void setConfig(GoIPManagerConfig config)
    {
        m_config = config;
        initConfigDependantMembers();
    }

    public final void setListener_Discovery(@Nullable(Nullable.Prevalence.NORMAL) DiscoveryListener listener)
    {
        m_scanMngr.setListener(listener);
    }

    public final void setListener_Error(ErrorListener listener)
    {
        m_errorListener = listener;
    }

    public final void setListener_IncompatibleDevice(IncompatibleDeviceListener listener)
    {
        mIncompatibleListener = listener;
    }

    public final void setListener_IoTReady(ReadyListener listener)
    {
        mIotReadyListener = listener;
    }

    public final void setListener_deviceState(DeviceStateListener listener)
    {
        m_deviceStateCatchall = listener;
    }

    /**
     * Clears the stack first, so afterwards this is the only listener; passing null leaves a null
     * on top and state events are dropped.
     */
    public final void setListener_managerState(ManagerStateListener listener)
    {
        mManagerStateStack.clear();
        mManagerStateStack.push(listener);
    }

    /**
     * Same clearing rule as setListener_managerState, for transport detection.
     */
    public final void setListener_transportDetection(TransportDetectionListener listener)
    {
        mTransportDetectionStack.clear();
        mTransportDetectionStack.push(listener);
    }

    /**
     * Saves the passed in data to the KeyStore.
     */
    public final void setNewData(Map<String, String> newData)
    {
        m_keyStore.putNewData(newData);
    }

    /**
     * Stops the lifecycle callbacks, Wifi, the update loop, the socket thread manager and the IoT
     * service in that order. The shared instance is cleared only if it is this one, so a later
     * get(context) builds a new manager.
     */
    public final void shutdown()
    {
        ((Application)m_applicationContext).unregisterActivityLifecycleCallbacks(m_lifeCycleListener);
        m_mngr_wifi.shutdown(true);
        m_UpdateHandler.quit();
        P_SocketThreadManager.get().shutdown();
        m_iotMngr.shutdown();
        if (s_instance == this)
            s_instance = null;
    }

    /**
     * Stops only the Wifi manager; the update loop and the other transports keep running.
     */
    public final void shutdownWifi()
    {
        m_mngr_wifi.shutdown(false);
    }

    /**
     * Starts a scan for both BLE and Wifi devices, using the default scan timeout.
     */
    public final boolean startScan()
    {
        return startScan((DiscoveryListener) null);
    }

    /**
     * Starts a scan for both BLE and Wifi devices, using the default scan timeout.
     */
    public final boolean startScan(DiscoveryListener listener)
    {
        // Don't start if we're already scanning both BLE and Wifi
        if (is(SCANNING_BLE) && is(SCANNING_WIFI))
            return false;
        // Reached when at most one of the two scans is running, in which case both flags are set
        // and a full scan is started.
        pushAddStates(SCANNING_BLE, SCANNING_WIFI);
        if (listener == null)
            m_scanMngr.startScan();
        else
            m_scanMngr.startScan(listener);
        return true;
    }

    /**
     * Starts a scan for BLE devices only, using the default scan timeout.
     */
    public final boolean startScan_Ble()
    {
        return startScan_Ble((DiscoveryListener)null);
    }

    /**
     * Starts a scan for BLE devices only, using the default scan timeout.
     */
    public final boolean startScan_Ble(DiscoveryListener listener)
    {
        return startScan_Ble(null, listener);
    }

    /**
     * Starts a scan for BLE devices only, using the given filter.
     */
    public final boolean startScan_Ble(GoipScanFilter filter, DiscoveryListener listener)
    {
        return startScan_Ble(null, filter, listener);
    }

    /**
     * Starts a scan for BLE devices only, using the given filter, and scan timeout.
     */
    public final boolean startScan_Ble(Long timeout, GoipScanFilter filter, DiscoveryListener listener)
    {
        // A BLE scan already in progress makes this return false without touching the transient
        // filter.
        if (is(SCANNING_BLE))
        {
            getLogger().d(TAG, "Already scanning BLE!");
            return false;
        }
        else
        {
            // Replaced even with null, which makes getScanFilter fall back to the config's filter.
            m_scanMngr.mScanFilter_transient = filter;
            pushAddStates(SCANNING_BLE);
            // A null timeout is passed through to the scan manager unchanged.
            if (listener == null)
                m_scanMngr.startScan(timeout, GoIPTransportType.BLE);
            else
                m_scanMngr.startScan(timeout, GoIPTransportType.BLE, listener);
            return true;
        }
    }

    /**
     * Starts a scan for WiFi devices only, using the default scan timeout.
     */
    public final boolean startScan_Wifi()
    {
        return startScan_Wifi((DiscoveryListener)null);
    }

    /**
     * Starts a scan for WiFi devices only, using the default scan timeout.
     */
    public final boolean startScan_Wifi(DiscoveryListener listener)
    {
        return startScan_Wifi(null, listener);
    }

    /**
     * Starts a scan for WiFi devices only, using the given filter.
     */
    public final boolean startScan_Wifi(GoipScanFilter filter, DiscoveryListener listener)
    {
        return startScan_Wifi(null, filter, listener);
    }

    /**
     * Starts a scan for WiFi devices only, using the given filter, and scan timeout.
     */
    public final boolean startScan_Wifi(Long timeout, GoipScanFilter filter, DiscoveryListener listener)
    {
        // Same flow as the BLE variant: refuse while the Wifi flag is set, otherwise replace the
        // transient filter, set the flag and start.
        if (is(SCANNING_WIFI))
        {
            getLogger().d(TAG, "Already scanning Wifi!");
            return false;
        }
        else
        {
            m_scanMngr.mScanFilter_transient = filter;
            pushAddStates(SCANNING_WIFI);
            if (listener == null)
                m_scanMngr.startScan(timeout, GoIPTransportType.WIFI);
            else
                m_scanMngr.startScan(timeout, GoIPTransportType.WIFI, listener);
            return true;
        }
    }

    /**
     * Unlike the BLE and Wifi variants, this always returns true and does not check whether a scan
     * is already running.
     */
    public final boolean startScan(GoIPTransportType... types)
    {
        if (types != null)
        {
            for (GoIPTransportType type : types)
            {
                // A type other than BLE or WIFI adds no state, and an empty array adds none
                // either, though the types are still passed to the scan manager.
                if (type == GoIPTransportType.BLE)
                    pushAddStates(SCANNING_BLE);
                else if (type == GoIPTransportType.WIFI)
                    pushAddStates(SCANNING_WIFI);
            }
        }
        else
            pushAddStates(SCANNING_BLE, SCANNING_WIFI);
        m_scanMngr.startScan(types);
        return true;
    }

    /**
     * Same state handling as startScan(types), with the listener passed to the scan manager.
     */
    public final boolean startScan(DiscoveryListener listener, GoIPTransportType... types)
    {
        if (types != null)
        {
            for (GoIPTransportType type : types)
            {
                if (type == GoIPTransportType.BLE)
                    pushAddStates(SCANNING_BLE);
                else if (type == GoIPTransportType.WIFI)
                    pushAddStates(SCANNING_WIFI);
            }
        }
        else
            pushAddStates(SCANNING_BLE, SCANNING_WIFI);
        m_scanMngr.startScan(listener, types);
        return true;
    }

    /**
     * Same state handling as startScan(types), with the timeout and listener passed through.
     */
    public final boolean startScan(Long timeout, DiscoveryListener listener, GoIPTransportType... types)
    {
        if (types != null)
        {
            for (GoIPTransportType type : types)
            {
                if (type == GoIPTransportType.BLE)
                    pushAddStates(SCANNING_BLE);
                else if (type == GoIPTransportType.WIFI)
                    pushAddStates(SCANNING_WIFI);
            }
        }
        else
            pushAddStates(SCANNING_BLE, SCANNING_WIFI);
        m_scanMngr.startScan(timeout, listener, types);
        return true;
    }

    /**
     * Stops the BLE scan if it's running
     */
    public final void stopBleScan()
    {
        // The flag is cleared after the scan manager stops; the BLE state listener may also clear
        // it when BleManager reports that scanning ended.
        if (is(SCANNING_BLE))
        {
            m_scanMngr.stopBleScan();
            pushRemoveStates(SCANNING_BLE);
        }
    }

    /**
     * Stops the scan completely, if the manager is scanning for any devices
     */
    public final void stopScan()
    {
        // Runs when either scan is active and clears both flags, even if only one was set.
        if (isAny(SCANNING_WIFI, SCANNING_BLE))
        {
            m_scanMngr.stopScan();
            pushRemoveStates(SCANNING_BLE, SCANNING_WIFI);
        }
    }

    /**
     * Stops the WiFi scan if it's running
     */
    public final void stopWifiScan()
    {
        // Same pattern as stopBleScan, for Wifi.
        if (is(SCANNING_WIFI))
        {
            m_scanMngr.stopWifiScan();
            pushRemoveStates(SCANNING_WIFI);
        }
    }

    final void unregisterUpdater(P_SocketThreadManager.SocketRunner runner) {
        P_SocketThreadManager.get().unregisterSocket(runner);
    }

    /**
     * Interface for receiving {@link Event}'s when the GoIPManager finds new, undiscovers, or rediscovers devices.
     */
    public interface DiscoveryListener extends GoIPListener<DiscoveryListener.DiscoveryEvent> {

        /**
         * NOT_FOUND is dispatched by newIotDevice when the pairing id has no IoT pairing.
         */
        enum LifeCycle {
            DISCOVERED,
            REDISCOVERED,
            UNDISCOVERED,
            NOT_FOUND;
        }

        /**
         * Stores only the device and lifecycle; RSSI values are read from the device on each call,
         * so they may differ from the values at the time of discovery.
         */
        @Immutable
        final class DiscoveryEvent extends Event {

            private final GoIPDevice m_device;
            private final LifeCycle m_lifeCycle;

            /*package*/ DiscoveryEvent(GoIPDevice device, LifeCycle lifeCycle) {
                m_device = device;
                m_lifeCycle = lifeCycle;
            }

            public final GoIPDevice device() {
                return m_device;
            }

            public final LifeCycle lifeCycle() {
                return m_lifeCycle;
            }

            /**
             * Resolved through the device, not from a stored reference.
             */
            public final GoIPManager manager() {
                return device().getManager();
            }

            public final String pairingId() {
                return m_device.getPairingId();
            }

            public final int rssi() {
                return device().getRssi();
            }

            public final Percent rssi_percent() {
                return device().getRssiPercent();
            }

            /**
             * Calls the live RSSI getters, so the printed RSSI is the device's current value.
             */
            @Override public final String toString() {
                return Utils_String.toString(
                        DiscoveryEvent.class,
                        "device", device(),
                        "lifeCycle", lifeCycle(),
                        "rssi", rssi(),
                        "rssi_percent", rssi_percent()
                );
            }

            /**
             * True when the given lifecycle is the one this event carries.
             */
            public final boolean was(LifeCycle lifeCycle) {
                return lifeCycle == lifeCycle();
            }
        }
    }

    /**
     * Interface for receiving notifications that GoIP encountered an error, and needs to be posted with the error
     */
    public interface ErrorListener extends GoIPListener<ErrorListener.ErrorEvent> {

        /**
         * Carries the error and its message from postError to the error listener on the main
         * thread.
         */
        final class ErrorEvent extends Event {
            private final GoIPError m_error;
            private final String m_errorMsg;

            /*package*/ ErrorEvent(GoIPError error, String errorMsg) {
                m_error = error;
                m_errorMsg = errorMsg;
            }

            public final GoIPError error() {
                return m_error;
            }

            public final String errorMessage() {
                return m_errorMsg;
            }

            @Override public final String toString() {
                // Labels the two stored values.
                return Utils_String.toString(
                        ErrorEvent.class,
                        "Error: ", m_error,
                        " Message: ", m_errorMsg
                );
            }
        }
    }

    /**
     * Any activity pausing clears the flag and any resuming sets it. When moving between
     * activities, one pauses and the next resumes, which leaves it true.
     */
    private final class LifecycleListener implements Application.ActivityLifecycleCallbacks
    {

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override public void onActivityDestroyed(Activity activity) {}

        @Override public void onActivityPaused(Activity activity) {m_foregrounded = false;}

        @Override public void onActivityResumed(Activity activity) {m_foregrounded = true;}

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override public void onActivityStarted(Activity activity) {}

        @Override public void onActivityStopped(Activity activity) {}
    }

    /**
     * Handles connection failures of a transport attached by handleTransportDetected, asking the
     * device's current listener what to do each time.
     */
    static final class TransportDetectConnectionFailListener implements ConnectionFailListener
    {

        private final PA_GoIPTransport transport;
        private final GoIPDevice device;

        TransportDetectConnectionFailListener(GoIPDevice device, PA_GoIPTransport transport)
        {
            this.transport = transport;
            this.device = device;
        }

        @Override
        public void onEvent(ConnectionFailEvent event)
        {
            // The listener is read at each failure, so a listener changed on the device applies to
            // later failures; with none, the failure is ignored.
            TransportDetectionListener listener = device.getTransportDetectionListener();
            if (listener != null)
            {
                FailAction action = listener.onTransportConnectFailed(event);
                switch (action)
                {
                    case RETRY:
                        // Reconnects with this same instance, so every repeated failure goes back
                        // to the listener.
                        transport.connect(this);
                        break;
                    case INVALIDATE_NEW:
                        // Marks this transport's type invalid on the device; any other action
                        // leaves the transport as it is.
                        device.invalidateTransport(transport.getTransportType());
                        break;
                }
            }
        }
    }
}
