package com.miraro.connected.device;

import android.os.Handler;
import android.widget.Toast;

import app.analytics.AnalyticsLogger;
import app.events.AppEvent;
import app.events.EventKind;
import app.colors.ProductType;
import c.i.a.async.TaskManager;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPError;
import com.cyritro.gattoip.GoIPManager;
import com.cyritro.gattoip.GoIPManagerConfig;
import com.cyritro.gattoip.GoIPManagerState;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.ManagerStateListener;
import com.cyritro.gattoip.MismatchedPairingIdCallback;
import com.cyritro.gattoip.PE_DiscoveryType;
import com.cyritro.gattoip.P_GoIPBleTransport;
import com.cyritro.gattoip.TransportDetectionListener;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.UhOhListener;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.PermissionHelper;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the main device manager class for the app, and wraps all calls to GoIP Manager.
 * It keeps track of discovered and saved devices, and starts and stops scans.
 */
public class DeviceManager implements Filter, ManagerStateListener
{

    private Long scanStartTime = null;
    private Long lastDiscoveryTime = null;
    private Long scanTimeLimit = null;
    private HashMap<String, ProductDevice> discoveredDevices = new HashMap<>();
    private int wifiScanRetries = 3;
    private List<String> enabledProducts = new ArrayList<>();

    private Map<String, ProductDevice> savedDevices = new HashMap<>();
    private GoIPManager goIpManager;
    private GoIPManager.DiscoveryListener discoveryListener;
    private static DeviceManager instance;
    private final Runnable discoverKnownTask = () -> retryDiscoverKnown();

    private class ErrorLogger implements GoIPManager.ErrorListener
    {

        @Override
        public void onEvent(ErrorEvent event)
        {
            // Only MTU_FALSE_POSITIVE errors are acted on. All others are ignored.
            if (event.error() == GoIPError.MTU_FALSE_POSITIVE)
            {
                AnalyticsLogger.logDeviceInfo();
            }
        }
    };


    private DeviceManager()
    {
        EventBus.getInstance().register(this);
        GoIPManagerConfig config = new GoIPManagerConfig();
        config.loggingEnabled = false;
        config.discoveryType = PE_DiscoveryType.JMDNS;
        config.iotLogging = config.encryptionLogging = false;
        config.useIot = true;
        config.firmwareChunkSize = 1400;
        config.bleManagerConfig.autoUpdateRate = Interval.millis(10).toSb();
        config.bleManagerConfig.minTimeToIdle = Interval.FIVE_SECS.toSb();
        config.bleManagerConfig.idleUpdateRate = Interval.ONE_SEC.toSb();
        config.updateLoopInterval = Interval.millis(10);
        config.allowBleDevicesWithoutPairingId = true;
        config.mismatchedCallback = e -> onPairingIdMismatch(e);

        // Product types are enabled by a comma-separated string resource. onDeviceDiscovered
        // creates only these types.
        enabledProducts = splitList(AppUtils.getAppString(R.string.enabled_products));
        List<String> filterValues = new ArrayList<>();
        config.scanFilter = new GoIPManagerConfig.DefaultFilter(BleUuids.SERVICE_UUID, null, filterValues, GoIPManagerConfig.TextFilterType.STARTS_WITH_IGNORE_CASE);
        goIpManager = GoIPManager.get(ActivityMain.getCurrentContext(), config);
        goIpManager.getBleManager().setListener_UhOh(e -> onUhOh(e));
        goIpManager.setListener_managerState(this);
        goIpManager.setListener_Error(new ErrorLogger());
        goIpManager.setListener_IncompatibleDevice(() -> Logger.logWarning("Discovered incompatible device"));
        goIpManager.setListener_transportDetection(new TransportDetectionListener()
        {
            @Override
            public DetectAction onNewTransportDetected(TransportDetectionEvent event)
            {
                String pairingId = event.device().getPairingId();
                Logger.log("--== Transport detected for device " + pairingId);
                ProductDevice hd = findByPairingId(pairingId);
                if (hd != null)
                {
                    hd.touchActivity();
                }
                Home home = DeviceRegistry.getInstance().getCurrentHome();
                // A device counts as known if it is in the discovered map or in the current home,
                // even when findByPairingId found no ProductDevice. In that case BLE counts as not
                // allowed.
                boolean deviceKnown =  discoveredDevices.get(pairingId) != null || (home != null && home.findDevice(pairingId) != null);
                if (deviceKnown)
                {
                    boolean allowBle = hd != null ? hd.isBleAllowed() : false;
                    // Only one transport family is wanted per device: BLE when the device allows
                    // it, otherwise WiFi and IoT. The other family is dropped.
                    switch (event.newTransportType())
                    {
                        case BLE:
                            if (allowBle)
                            {
                                // Choosing a BLE connection stops all scanning.
                                getInstance().stopScan();
                                return DetectAction.CONNECT;
                            } else
                            {
                                Logger.log("--== Dropping BLE transport for device " + pairingId);
                                return DetectAction.DROP;
                            }
                        case WIFI:
                            if (allowBle)
                            {
                                return DetectAction.DROP;
                            } else
                            {
                                Logger.log("--== Connecting WIFI transport for device " + pairingId);
                                return DetectAction.CONNECT;
                            }
                        case IOT:
                            if (allowBle)
                            {
                                return DetectAction.DROP;
                            } else
                            {
                                // A new IoT transport is connected only while the device is not
                                // yet connected. Otherwise it is kept with SAVE and not connected.
                                if (!event.device().is(GoIPDeviceState.CONNECTED))
                                {
                                    Logger.log("--== Connecting IOT transport for device " + pairingId);
                                    return DetectAction.CONNECT;
                                } else
                                {
                                    Logger.log("--== Saving IOT transport for device " + pairingId);
                                    return DetectAction.SAVE;
                                }
                            }
                    }
                }
                // Also reached by a known device whose transport type has no case above.
                Logger.log("--== Dropping transport of type " + event.newTransportType() + " since device is unknown to the app");
                return DetectAction.DROP;
            }

            @Override
            public FailAction onTransportConnectFailed(ConnectionFailListener.ConnectionFailEvent event)
            {
                ProductDevice hd = null;
                if (event.device() != null)
                {
                    hd = findByPairingId(event.device().getPairingId());
                }
                if (hd != null)
                {
                    hd.touchActivity();
                }
                // An explicit disconnect is never retried, whatever the failure count.
                if (event.status() == ConnectionFailListener.Status.EXPLICIT_DISCONNECT)
                {
                    return FailAction.DO_NOTHING;
                }
                // After more than 3 failed attempts, stop retrying and let the app know.
                if (event.failureCount() > 3)
                {
                    // hd is null when the device is missing from the event or unknown to this
                    // manager.
                    EventBus.getInstance().postWithArgs(DeviceEvent.BACKGROUND_TRANSPORT_CONNECT_FAILED, event, hd);
                    return FailAction.DO_NOTHING;
                }
                return FailAction.RETRY;
            }

            @Override
            public ConnectedAction onTransportConnected(TransportDetectionEvent e)
            {
                ProductDevice hd = findByDevice(e.device());
                if (hd != null)
                {
                    hd.touchActivity();
                }
                Logger.log("--==Transport detected for device " + e.device().getPairingId());
                boolean allowBle = false;
                if (hd != null)
                {
                    allowBle = hd.isBleAllowed();
                }
                // Mirrors onNewTransportDetected: a new BLE transport takes over only when BLE is
                // allowed, and WiFi or IoT take over only when it is not.
                switch (e.newTransportType())
                {
                    case BLE:
                        if (allowBle)
                        {
                            return ConnectedAction.SWITCH_AND_INVALIDATE_OLD;
                        } else
                        {
                            return ConnectedAction.INVALIDATE_NEW;
                        }
                    case WIFI:
                        if (allowBle)
                        {
                            return ConnectedAction.INVALIDATE_NEW;
                        } else
                        {
                            Logger.log("--== Switching to Wifi for device " + e.device().getPairingId());
                            // Leaving BLE invalidates the old BLE transport. Leaving any other
                            // transport disconnects it.
                            switch (e.currentTransportType())
                            {
                                case BLE:
                                    return ConnectedAction.SWITCH_AND_INVALIDATE_OLD;
                                default:
                                    return ConnectedAction.SWITCH_AND_DISCONNECT_OLD;
                            }
                        }
                    case IOT:
                        if (allowBle)
                        {
                            return ConnectedAction.INVALIDATE_NEW;
                        } else
                        {
                            Logger.log("--== Switching to IoT for device " + e.device().getPairingId());
                            // IoT takes over only while the device is not connected. A connected
                            // device keeps its current transport and the new IoT link is
                            // disconnected.
                            if (!e.device().is(GoIPDeviceState.CONNECTED))
                            {

                                switch (e.currentTransportType())
                                {
                                    case BLE:
                                        return ConnectedAction.SWITCH_AND_INVALIDATE_OLD;
                                    default:
                                        // From a non-BLE transport the switch happens without
                                        // disconnecting or invalidating the old one.
                                        return ConnectedAction.SWITCH_TRANSPORT;
                                }
                            } else
                            {
                                return ConnectedAction.DISCONNECT_NEW;
                            }
                        }
                }
                return ConnectedAction.DO_NOTHING;
            }

            @Override
            public void onTransportSwitched(GoIPDevice device, GoIPTransportType oldTransport, GoIPTransportType newTransport)
            {
                ProductDevice hd = findByPairingId(device.getPairingId());
                if (hd != null)
                {
                    hd.touchActivity();
                    Logger.logTagged("++dbg", "Transport switched for device " + device.getPairingId() + ".  Reachability is now " + hd.getEffectiveReachability());
                }
                // Posted even when hd is null. accept() handles SWITCHED_TRANSPORT by calling
                // onInitialized on a non-null hd.
                EventBus.getInstance().postWithArgs(DeviceEvent.SWITCHED_TRANSPORT, hd, oldTransport, newTransport,device);
            }
        });
        discoveryListener = e -> onDiscoveryEvent(e);
        goIpManager.setListener_Discovery(discoveryListener);
        goIpManager.setListener_deviceState(new DeviceEventRelay(this));
        BleManager.get(ActivityMain.getCurrentContext()).setListener_State(e -> onBleManagerStateEvent(e));
    }


    public static DeviceManager getInstance()
    {
        // Null until init() has run.
        return instance;
    }


    /** This will check if this instance of DeviceManager is currently running a scan of the provided ScanType. */
    private boolean isScanning(ScanType scanType)
    {
        // Nuclear has no manager state of its own. It counts as running only when both the BLE and
        // the WiFi scan states are on.
        if (scanType == ScanType.Nuclear)
        {
            List<ScanType> types = new ArrayList<>();
            types.add(ScanType.Bluetooth);
            types.add(ScanType.WiFi_and_IoT);
            return allScansActive(types);
        } else
        {
            return goIpManager.is(scanType.getManagerState());
        }
    }


    /** This will read the current time, and return how many millis have elapsed since the last scan was started. */
    private long millisSinceScanStart()
    {
        // Relies on scanStartTime, which startScan sets. Before the first startScan it is null.
        return Calendar.getInstance().getTimeInMillis() - scanStartTime;
    }


    /** This is called by the discovery listener when a device is found */
    private void onDeviceDiscovered(GoIPDevice device)
    {
        ProductDevice hd = findByPairingId(device.getPairingId());
        Logger.log("Product " + device.getName() + " discovered with pairing id " + device.getPairingId());
        Logger.log("Transport type is " + device.getTransportType());
        // Returns before stopWifiScanIfIdle, so a discovery without a transport never stops the
        // WiFi scan.
        if (device.getTransportType() == GoIPTransportType.NULL)
        {
            // A device without a transport is not actually reachable, so set the reachability hint to false.
            if (hd != null)
            {
                hd.setReachabilityHint(false);
            }
            return;
        }
        if (hd == null)
        {
            String name = device.getName();
            if (name == null)
            {
                // A missing name becomes empty, which matches no prefix below and ends as
                // unsupported.
                name = "";
            }
            // The prefixes below are lowercase, so matching ignores case. A type is created only
            // if its ProductType name is listed in enabled_products.
            name = name.toLowerCase();

            /**
             * At this point, this is the only way we have to map a device discovered name, to a corresponding ProductType.
             */
            String localPairingId = goIpManager.getLocalPairingIdHex();
            ProductType type = null;
            if (enabledProducts.contains(ProductType.Socket.name()) && name.startsWith("socket-"))
            {
                Logger.log("Making a socket for device named " + name);
                type = ProductType.Socket;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.OutdoorSwitch.name()) && name.startsWith("outswitch-"))
            {
                Logger.log("Making a outswitch for device named " + name);
                type = ProductType.OutdoorSwitch;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.Switch.name()) && name.startsWith("switch-"))
            {
                Logger.log("Making a switch for device named " + name);
                type = ProductType.Switch;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.Thermostat.name()) && name.startsWith("thermostat-"))
            {
                Logger.log("Making a thermostat for device named " + name);
                type = ProductType.Thermostat;
                hd = new ProductDevice(device, type, localPairingId);
            }  else if (enabledProducts.contains(ProductType.WallSwitch.name()) && (name.startsWith("inwall switch") || name.startsWith("wallswitch-")))
            {
                // Only the master unit is tracked. Other units return without touching the maps or
                // the WiFi scan.
                if (isMasterDevice(device))
                {
                    Logger.log("Making a wall switch for device named " + name);
                } else
                {
                    Logger.log("Ignoring slave wall switch named " + name);
                    return;
                }
                type = ProductType.WallSwitch;
                hd = new ProductDevice(device, type, localPairingId);
            }
            else if (enabledProducts.contains(ProductType.Dimmer.name()) && (name.startsWith("dimmer-") || name.startsWith("walldimmer-") || name.startsWith("inwalldimmer-")))
            {
                if (isMasterDevice(device))
                {
                    Logger.log("Making a dimmer for device named " + name);
                } else
                {
                    Logger.log("Ignoring slave wall dimmer named " + name);
                    return;
                }
                type = ProductType.Dimmer;
                hd = new ProductDevice(device, type, localPairingId);
            }
            else if (enabledProducts.contains(ProductType.Outlet.name()) && (name.startsWith("outlet-") || name.startsWith("walloutlet-") || name.startsWith("inwalloutlet-")))
            {
                Logger.log("Making an outlet for device named " + name);
                type = ProductType.Outlet;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.InstantSwitch.name()) && name.startsWith("instantsw-"))
            {
                Logger.log("Making an instant switch for device named " + name);
                type = ProductType.InstantSwitch;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.VoiceSwitch.name()) && name.startsWith("voicesw-"))
            {
                Logger.log("Making a voice switch for device named " + name);
                type = ProductType.VoiceSwitch;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.CarCharger.name()) && name.startsWith("carcharger-"))
            {
                Logger.log("Making a car charger for device named " + name);
                type = ProductType.CarCharger;
                hd = new ProductDevice(device, type, localPairingId);
            } else if (enabledProducts.contains(ProductType.FanSwitch.name()) && name.startsWith("fan-"))
            {
                Logger.log("Making a smart fan for device named " + name);
                type = ProductType.FanSwitch;
                hd = new ProductDevice(device, type, localPairingId);
            } else
            {
            Logger.log("--== Found a device we don't support named " + name);
                return;
            }
            // Only a newly created device updates lastDiscoveryTime, which shouldRescanType
            // measures its 4500 ms quiet period from.
            lastDiscoveryTime = System.currentTimeMillis();
            discoveredDevices.put(hd.getPairingId(), hd);
            Logger.log("--scan-- Discovered: " + hd.describeConnections());
        } else
        {
            // Non-BLE transports are always linked up; BLE only when the device allows it.
            boolean allow = device.getTransportType() != GoIPTransportType.BLE ? true  : hd.isBleAllowed();
            if (allow)
            {
                Logger.log("--== Linking up device to hardware device" + hd.describeConnections());
                // An already tracked device gets the newly discovered GoIPDevice attached and then
                // connects.
                hd.attachDevice(device);
                hd.connect();
            }
        }

        // Runs after every handled discovery, so the WiFi scan stops as soon as no saved device
        // lists WiFi.
        stopWifiScanIfIdle();
    }


    /**
     * This will determine if the current scan has run long enough to be considered "stale".
     */
    private boolean isScanStale()
    {
        // A scan that has run longer than 20000 ms is always restarted by shouldRescanType.
        return millisSinceScanStart() > 20000;
    }


    /**
     * Note: This returns true if the scan delay has passed.  The delay is shorter once devices have been discovered.
     */
    private boolean isScanDelayElapsed()
    {
        // With at least one discovered device the wait is 4000 ms, otherwise 8000 ms.
        long requiredMillis = discoveredDevices.size() > 0 ? 4000 : 8000;
        return millisSinceScanStart() >= requiredMillis;
    }

    private boolean isMasterDevice(GoIPDevice device)
    {
        try
        {
            P_GoIPBleTransport ble = (P_GoIPBleTransport) device.getTransport(GoIPTransportType.BLE);
            BleDevice bleDevice = ble.getBleDevice();
            if (bleDevice == null)
            {
                // A BLE transport without a BleDevice counts as not master, so the device is
                // skipped.
                return false;
            }
            byte[] data = bleDevice.getScanInfo().getManufacturerData();
            if (data.length > 0)
            {
                // A first manufacturer data byte of 3, 17 or 18 marks the device as not the
                // master. Any other first byte counts as master.
                return data[0] != 3 && data[0] != 17 && data[0] != 18 ;
            }
        }catch(Exception ex)
        {

        }
        // Empty manufacturer data, or any exception while reading it, counts as master.
        return true;
    }


    private MismatchedPairingIdCallback.Please onPairingIdMismatch(MismatchedPairingIdCallback.PairingIdEvent e)
    {
        e.device();
        String newPairingId = e.newPairingId();
        String oldPairingId = e.oldPairingId();
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        if (home != null)
        {
            List<AbstractDevice> devs = home.devicesList();
            for (AbstractDevice d : devs)
            {
                // If the old id still belongs to a device in the current home, the device is
                // disconnected rather than having its id reassigned.
                if (d.getAddress().equalsIgnoreCase(oldPairingId))
                {
                    return MismatchedPairingIdCallback.Please.DISCONNECT;
                }
            }
        }
        // Rename all the ids in the connections and also our hash map of connections.
        for (int i=0; i<2; i++)
        {
            // Pass 0 rebuilds savedDevices and pass 1 rebuilds discoveredDevices. The keys are
            // copied first and a fresh map is built, because renaming changes the key each device
            // belongs under. If two devices end up with the same id, the later put replaces the
            // earlier one.
            HashMap<String, ProductDevice> renamedDevices = new HashMap<>();
            Map<String, ProductDevice> oldDevices = null;
            if (i == 0)
            {
                oldDevices = savedDevices;
            } else
            {
                oldDevices = discoveredDevices;
            }
            if (oldDevices != null)
            {
                List<String> ids = new ArrayList<>();
                ids.addAll(oldDevices.keySet());
                for (String pid : ids)
                {
                    ProductDevice d = oldDevices.get(pid);
                    d.renamePairing(oldPairingId, newPairingId);
                    renamedDevices.put(d.getPairingId(), d);
                }
                if (i == 0)
                {
                    savedDevices = renamedDevices;
                } else
                {
                    discoveredDevices = renamedDevices;
                }
            }
        }
        // Only reached when no home device holds the old id. GoIP moves the device to the new id
        // and drops the old entry.
        return MismatchedPairingIdCallback.Please.RE_ASSIGN_AND_DELETE_OLD;
    }


    static void onUhOh(UhOhListener.UhOhEvent event)
    {
        Logger.logWarning("Got SweetBlue UhOh event: " + event.toString());
    }


    /** This is the callback for device discovery, and is called by GoIP Manager. */
    private void onDiscoveryEvent(GoIPManager.DiscoveryListener.DiscoveryEvent event)
    {
        String pid = event.device().getPairingId();
        ProductDevice hd = findByPairingId(pid);
        Logger.log("--== Got discovery event " + event);
        if (event.was(GoIPManager.DiscoveryListener.LifeCycle.DISCOVERED) || event.was(GoIPManager.DiscoveryListener.LifeCycle.REDISCOVERED))
        {
            // Events for a GoIPDevice instance other than the one GoIP manager now caches under
            // this pairing id are ignored. This keeps a replaced instance from creating or
            // relinking a device.
            if (goIpManager.getDevice(pid) != event.device())
            {
                Logger.log("!!! Ignoring device discovery event for PID " + pid + " since it is not the device cached in GoIP manager");
                return;
            }
            onDeviceDiscovered(event.device());
        } else if (event.was(GoIPManager.DiscoveryListener.LifeCycle.UNDISCOVERED))
        {
            if (hd != null)
            {
                // Only the discovered map is pruned. A saved device stays saved.
                discoveredDevices.remove(event.device().getPairingId());
                Logger.log("Undiscovered: " + hd.describeConnections());
            }
        } else if (event.was(GoIPManager.DiscoveryListener.LifeCycle.NOT_FOUND))
        {
            if (hd != null)
            {
                hd.setReachabilityHint(false);
            }
        }
        // hd is looked up before the event is handled, so a device first created by this event is
        // posted as null.
        EventBus.getInstance().postWithArgs(DeviceEvent.DISCOVERY_EVENT, hd);
    }


    private void onDeviceStateEvent(DeviceStateListener.StateEvent e)
    {
        ProductDevice hd = findByPairingId(e.device().getPairingId());
        if (hd != null)
        {
            if (hd.getGoIPDevice() != null)
            {
                Logger.log("--== Product state event: " + hd.getGoIPDevice().toString());
            }
            Logger.logTagged("++dbg", "EligibilityState event for device " + hd.getPairingId() + ".  Reachability is now " + hd.getEffectiveReachability());
            Logger.log("EligibilityState event device is " + System.identityHashCode(e.device()) + " and hd device is " + System.identityHashCode(hd.getGoIPDevice()));
            // Only a tracked device gets the event. Otherwise the event is just logged.
            hd.onStateEvent(e);
        } else
        {
            Logger.log("--== !!! Product state event for UNKNOWN hd: " + e.device());
        }
        if (e.didEnter(GoIPDeviceState.CONNECTING_OVERALL))
        {
            Logger.log("Connecting: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.AWAITING_PROXIMITY))
        {
            Logger.log("Awaiting Proximity: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.PAIRING))
        {
            Logger.log("Pairing: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.PAIRED))
        {
            Logger.log("Paired: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.DISCOVERING_SERVICES))
        {
            Logger.log("Discovering services: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.SERVICES_DISCOVERED))
        {
            Logger.log("Services discovered: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.INITIALIZED))
        {
            Logger.log("Initialized: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.RECONNECTING))
        {
            Logger.log("Reconnecting: " +e.device().getName());
        }
        else if (e.didEnter(GoIPDeviceState.DISCONNECTED))
        {
            // Disconnected is logged only when leaving a connecting or initialized state.
            if (e.didExitAny(GoIPDeviceState.CONNECTING_OVERALL, GoIPDeviceState.INITIALIZED))
            {
                Logger.log("Disconnected: " +e.device().getName());
            }
        }
        if (e.didEnter(GoIPDeviceState.CONNECTING_OVERALL))
        {
            if (e.didExit(GoIPDeviceState.INITIALIZED))
            {
                Logger.logWarning("Dropped from initialized to connecting overall");
            }
        }
    }


    static void onBleManagerStateEvent(com.cyritro.sweetblue.ManagerStateListener.StateEvent event)
    {
        if (event.didEnter(BleManagerState.ON))
        {
            ToastUtils.showToastResource(R.string.bluetooth_turned_on, Toast.LENGTH_SHORT);
        }
        EventBus.getInstance().postWithArgs(EventKind.STATE_EVENT, event);
    }


    private void retryDiscoverKnown()
    {
        discoverKnownDevices(true);
    }




    public enum ScanType
    {
        Bluetooth(GoIPManagerState.SCANNING_BLE, GoIPTransportType.BLE),
        /**
         * WiFi, IoT and WiFi_and_IoT share SCANNING_WIFI and differ only in their transport lists.
         */
        WiFi(GoIPManagerState.SCANNING_WIFI, GoIPTransportType.WIFI),
        IoT(GoIPManagerState.SCANNING_WIFI, GoIPTransportType.IOT),
        WiFi_and_IoT(GoIPManagerState.SCANNING_WIFI, GoIPTransportType.IOT, GoIPTransportType.WIFI),
        /**
         * Nuclear has no manager state. isScanInProgress skips it and isScanning checks its parts
         * instead.
         */
        Nuclear(null, GoIPTransportType.BLE, GoIPTransportType.IOT, GoIPTransportType.WIFI);

        private final GoIPManagerState managerState;

        private final GoIPTransportType[] transportTypes;

        ScanType(GoIPManagerState state, GoIPTransportType... types)
        {
            this.managerState = state;
            transportTypes = types;
        }

        GoIPManagerState getManagerState()
        {
            return this.managerState;
        }

        GoIPTransportType[] getTransportTypes()
        {
            return this.transportTypes;
        }
    }


    private static List<String> splitList(String s)
    {
        List<String> list = new ArrayList<>();
        // All whitespace is removed before splitting, so "Socket, Switch" gives [Socket, Switch].
        // Entries must equal ProductType names exactly.
        Collections.addAll(list, s.replaceAll("\\s","").split(","));
        return list;
    }


    /**
     * This will schedule a scan to occur, once all scans of the provided type are no longer running. If a scan time limit is provided, it
     * will be used to call startScan. If it's null, then the time remaining of the original scan limit is used. If the original scan was
     * not limited, the scan is started without a limit.
     */
    private void scheduleScan(ScanType type, Long scanTimeLimit)
    {
        // With no type given and nothing scanning there is nothing to resume. With a type given,
        // that type is started even if no scan is running.
        if (!isScanInProgress() && type == null)
        {
            return;
        }
        boolean visited = false;
        for (final ScanType scanType : ScanType.values())
        {
            // WiFi, IoT and WiFi_and_IoT share SCANNING_WIFI, so while that state is on all three
            // match here.
            if (isScanning(scanType) || type == scanType)
            {
                // stopScan stops every running scan at once, so it is called only for the first
                // matching type. Each match then gets its own delayed restart.
                if (visited == false)
                {
                    stopScan();
                    visited = true;
                }
                // The Handler binds to the calling thread's Looper, so this must run on a thread
                // that has one.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isScanning(scanType))
                        {
                            // Polls every 25 ms until the manager reports this scan type stopped,
                            // so the restart never overlaps the scan being torn down.
                            handler.postDelayed(this, 25L);
                        } else
                        {
                            Long scanLimit;
                            if (scanTimeLimit == null)
                            {
                                // If the time limit is null, then check the timer, and if it's also null, then we just want to keep the scan running indefinitely. If the limit was
                                // not null, then we will just calculate the scan time remaining. We do this by getting the time right now, and subtract that from our start time + our
                                // scan time limit.
                                if (DeviceManager.this.scanTimeLimit == null)
                                {
                                    scanLimit = null;
                                } else
                                {
                                    // Resumes the interrupted scan with its remaining time. With
                                    // scanStartTime 1000, a 10000 ms limit and the clock at 7000,
                                    // the restart gets 4000 ms.
                                    scanLimit = (scanStartTime + DeviceManager.this.scanTimeLimit) - System.currentTimeMillis();
                                }
                            } else
                            {
                                scanLimit = scanTimeLimit;
                            }
                            // A null limit restarts the scan without a time limit. A zero or
                            // negative remainder means the original window has already run out, so
                            // no scan is restarted.
                            if (scanLimit == null || scanLimit > 0L)
                            {
                                startScan(scanType, scanLimit);
                            }
                        }
                    }
                }, 5L);
            }
        }
    }


    /** This will save the current state of the user's home, so that it can be picked up again on the next app start. */
    private void saveAppState()
    {
        DeviceRegistry.getInstance().scheduleSave();
    }


    /** This will use the event bus to notify all Device objects that their reachability has been changed. */
    private void notifyReachabilityChanged()
    {
        for (ProductDevice hd : savedDevices.values())
        {
            EventBus.getInstance().postWithArgs(DeviceEvent.REACHABILITY_CHANGED, hd);
        }
    }


    private static void sortDevicesByRank(List<ProductDevice> devices)
    {
        // Descending RSSI, strongest signal first: -40 sorts before -70.
        Collections.sort(devices, (d1, d2) -> d2.getRssi() - d1.getRssi());
    }


    /** This will initiate a scan operation, and plugin to the appropriate GoIP Manager scan call. */
    private void startScan(ScanType scanType, Long scanTimeLimitMillis)
    {
        Logger.logTagged("++SCAN", "Scan called with type " + scanType + " and time limit " + scanTimeLimitMillis);
        // Returns without restarting when the same type is already running. WiFi, IoT and
        // WiFi_and_IoT all count as running while SCANNING_WIFI is on.
        if (isScanning(scanType))
        {
            return;
        }
        TaskManager.getScheduler().remove(discoverKnownTask);
        // Any earlier scan is stopped before the permission check, so a Bluetooth scan without
        // location permission leaves nothing running.
        stopScan();
        if (scanType == ScanType.Bluetooth && !PermissionHelper.getInstance().isLocationGranted())
        {
            PermissionHelper.getInstance().requestLocationPermissionForVersion();
            return;
        }
        clearStaleDevices();
        clearDiscovered();
        // Devices already in GoIP manager's cache for this scan's transports are replayed through
        // onDeviceDiscovered, so they reappear right after the discovered map is cleared.
        for (GoIPTransportType ttype : scanType.getTransportTypes())
        {
            for (GoIPDevice device : goIpManager.getCachedDevices(ttype))
            {
                onDeviceDiscovered(device);
            }
        }
        Logger.logTagged("++SCAN", "--== isScanning = true");
        // The start time is taken after the replay, so the delay and stale checks count only the
        // live scan.
        scanStartTime = Calendar.getInstance().getTimeInMillis();
        // Kept so scheduleScan can resume with the remaining time. Null means unlimited.
        scanTimeLimit = scanTimeLimitMillis;
        switch (scanType)
        {
            case Bluetooth:
                goIpManager.startScan_Ble(scanTimeLimitMillis, null, discoveryListener);
                break;
            case WiFi:
                goIpManager.startScan(scanTimeLimitMillis, discoveryListener, GoIPTransportType.WIFI);
                break;
            case IoT:
                goIpManager.startScan(scanTimeLimitMillis, discoveryListener, GoIPTransportType.IOT);
                break;
            case WiFi_and_IoT:
                goIpManager.startScan(scanTimeLimitMillis, discoveryListener, GoIPTransportType.WIFI, GoIPTransportType.IOT);
                break;
            case Nuclear:
                goIpManager.startScan(scanTimeLimitMillis, discoveryListener, GoIPTransportType.BLE, GoIPTransportType.WIFI, GoIPTransportType.IOT);
                break;
        }
        EventBus.getInstance().postKey(AppEvent.SCANNING_STATE_CHANGED);
    }


    /** This moves a device from the discovered list to the saved list, and adds it to the given home, or the current home if none is given. */
    private void promoteToSaved(AbstractDevice handle, Home home)
    {
        // Both maps are keyed by the handle's address, which serves as the pairing id.
        discoveredDevices.remove(handle.getAddress());
        savedDevices.put(handle.getAddress(), handle.getConnection());
        if (home == null)
        {
            // Falls back to the current home, which must be non-null here.
            home = DeviceRegistry.getInstance().getCurrentHome();
        }
        // The add is wrapped in a batch and followed by a save, so the home is persisted with the
        // new device.
        home.beginBatch();
        home.addDevice(handle);
        home.endBatch();
        saveAppState();
    }


    /**
     * This will check if any saved device uses WiFi, and if not, it will call stopWifiScan in our GoIpManager instance.
     * Returns true if no saved device uses WiFi or IoT.
     */
    private boolean stopWifiScanIfIdle()
    {
        Map<GoIPTransportType, Set<String>> transportMap = buildTransportMap();
        boolean wifi = transportMap.get(GoIPTransportType.WIFI) != null && transportMap.get(GoIPTransportType.WIFI).size() > 0;
        boolean iot = transportMap.get(GoIPTransportType.IOT) != null && transportMap.get(GoIPTransportType.IOT).size() > 0;
        if (wifi == false)
        {
            goIpManager.stopWifiScan();
        }
        // Returns true only when no saved device lists WiFi or IoT. The WiFi scan is stopped when
        // none lists WiFi, even if some still list IoT.
        return wifi == false && iot == false;
    }


    /**
     * This will clear all disconnected devices from the GoIP Manager's cache.
     */
    private void clearStaleDevices()
    {
        clearCachedDevices(false);
    }


    /** This will clear devices from the cache, and will either clear all devices, or only totally disconnected ones. */
    private void clearCachedDevices(boolean all)
    {
        Logger.log("--== Clearing cached devices " + all);
        if (all)
        {
            // Clears every cached device, connected or not.
            goIpManager.clearCachedDevices(true);
        } else
        {
            // After GoIP's own clear, any remaining cached device this manager doesn't track, or
            // whose ProductDevice has no connections, is removed too.
            goIpManager.clearCachedDevices();
            for (GoIPDevice device : goIpManager.getCachedDevices())
            {
                String pairingId = device.getPairingId();
                ProductDevice hd = findByPairingId(pairingId);
                if (hd == null || hd.countConnections() < 1)
                {
                    Logger.log("--== !!!DELETING device with pairing id " + pairingId);
                    goIpManager.removeDeviceFromCache(pairingId);
                }
            }
        }
    }


    public static void init()
    {
        // Creates the instance once. Later calls keep the existing instance.
        if (instance == null)
        {
            instance = new DeviceManager();
        }
    }


    /**
     * This will disconnect any devices discovered or saved.
     * @param excludeBleDevices If set to true, any devices using a BLE transport will not be disconnected.
     */
    private void disconnectDevices(boolean excludeBleDevices)
    {
        // Both maps are copied into one list before iterating. A device held in both maps is
        // disconnected once per map.
        List<ProductDevice> devices = new ArrayList<ProductDevice>();
        devices.addAll(discoveredDevices.values());
        devices.addAll(savedDevices.values());
        for (ProductDevice h : devices)
        {
            // When excluding, BLE devices keep their connection.
            if (excludeBleDevices && h.getTransportType() == GoIPTransportType.BLE)
            {
                continue;
            }
            Logger.log("Disconnected " + h.describeConnections());
            h.disconnect();
        }
        // Refreshes the current home, if one is set.
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        if (home != null)
        {
            home.refreshDevices();
        }
    }


    private void stopScanInternal()
    {
        Logger.logTagged("++SCAN", "--== Stop scan called");
        // Does nothing when no scan state is on.
        if (!isScanInProgress())
        {
            return;
        }
        goIpManager.stopScan();
    }


    /**
     * This will return a stored device from this instance of the DeviceManager. This method will first check discovered devices, and if it can't, it will check saved devices. This will return the device handle
     * used to wrap the GoIP device instance, so that we can do some processing on it before returning it for use.
     */
    private synchronized ProductDevice findByDevice(GoIPDevice device)
    {
        if (device == null)
        {
            return null;
        }
        return findByPairingId(device.getPairingId());
    }


    /** This will find a saved device in this DeviceManagers local cache. This does not search GoIP Manager's internal cache. */
    private synchronized ProductDevice findByPairingId(String pid)
    {
        if (pid == null)
        {
            return null;
        }
        ProductDevice hd = discoveredDevices.get(pid); // Try the discovered devices first.
        if (hd != null)
        {
            return hd;
        }
        // Only reached when the id is not in the discovered map. Returns null when neither map has
        // it.
        hd = savedDevices.get(pid);
        return hd;
    }


    private Map<GoIPTransportType, Set<String>> buildTransportMap()
    {
        Map<GoIPTransportType, Set<String>> map = new HashMap<>();
        for (ProductDevice h : savedDevices.values())
        {
            for (GoIPTransportType type : h.getTransportsToTry())
            {
                Set<String> devices = map.get(type);
                if (devices == null)
                {
                    devices = new HashSet<>();
                    map.put(type, devices);
                }
                devices.add(h.getPairingId());
            }
        }
        return map;
    }


    public boolean isScanInProgress()
    {
        for (ScanType st : DeviceManager.ScanType.values())
        {
            if (st.getManagerState() != null)
            {
                // Nuclear is skipped since it has no state; the other states cover it.
                if (goIpManager.is(st.getManagerState()))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /** This will return true if all the scans from the provided list are active, and false if any of them are not.*/
    public boolean allScansActive(List<ScanType> types)
    {
        for (ScanType t : types)
        {
            if (!isScanning(t))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * This will find an existing device in the instances cache, otherwise if the device can't be found, one will be created, and cached.
     */
    public ProductDevice getOrCreateDevice(String address, ProductType type, String localPairingId)
    {
        ProductDevice device = findByPairingId(address);
        if (device != null)
        {
            AppUtils.emptyHandler(device.getProductType() == type);
            return device;
        }
        device = new ProductDevice(address, type, localPairingId);
        // A new device is stored as saved, keyed by address.
        savedDevices.put(address, device);
        return device;
    }


    public List<ProductDevice> getDevicesOfType(ProductType type)
    {
        List<ProductDevice> devices = new ArrayList<>();
        if (discoveredDevices != null)
        {
            for (ProductDevice device : discoveredDevices.values())
            {
                // A null type matches every product. Only discovered devices are searched, and a
                // new list is returned, so sorting it leaves the map untouched.
                if (type != null && device.getProductType() != type)
                {
                    continue;
                }
                devices.add(device);
            }
        }
        return devices;
    }


    public List<ProductDevice> getSortedDevices(ProductType type)
    {
        List<ProductDevice> devices = getDevicesOfType(type);
        sortDevicesByRank(devices);
        return devices;
    }


    /**
     * This will determine if an existing scan should be restarted.  It returns true if:
     *    * No scan is running, or the scan has run too long.
     *    * The scan delay has passed, devices have been found, and the last discovery (or the scan start) was long enough ago.
     * Note that if no devices have been found yet, this will return false, and ask to not rescan.
     */
    public boolean shouldRescan()
    {
        return shouldRescanType(null);
    }


    /** This will do the same as shouldRescan, but can be narrowed down to a particular product type. */
    public boolean shouldRescanType(ProductType productType)
    {
        if (!isScanInProgress())
        {
            return true;
        }
        long nowMillis = System.currentTimeMillis();
        // If the current scan has run too long, then we need to restart it.
        if (isScanStale())
        {
            return true;
        }
        // You must always wait for the scan delay to pass before you can check if you want to rescan.
        if (!isScanDelayElapsed())
        {
            return false;
        }
        List<ProductDevice> products = getDevicesOfType(productType);
        // Nothing of this type has been found yet, so the current scan keeps running rather than
        // restarting.
        if (products.size() < 1)
        {
            return false;
        }
        long startMillis = 0L;
        if (scanStartTime != null)
        {
            startMillis = scanStartTime;
        }
        long last = lastDiscoveryTime != null ? lastDiscoveryTime : startMillis;
        // Rescan once 4500 ms pass with no new device. Example: a last discovery at 10000 and now
        // 14600 gives 4600, so this returns true. With no discovery yet, the scan start is used
        // instead.
        return nowMillis - last >= 4500;
    }


    public boolean hasUnreachableDevice()
    {
        for (AbstractDevice d : DeviceRegistry.getInstance().getCurrentHome().devicesList())
        {
            if (!d.getConnection().isConnecting())
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onEvent(ManagerStateListener.StateEvent e)
    {
        boolean bleWasScanning = e.didExit(GoIPManagerState.SCANNING_BLE);
        // Either scan ending posts SCANNING_STATE_CHANGED, but only the end of a WiFi scan can
        // trigger a retry.
        boolean wasScanning = e.didExit(GoIPManagerState.SCANNING_WIFI) || bleWasScanning;
        if (wasScanning)
        {
            Logger.log("--== Detected scan exit in callback!  " + e.toString());
            boolean scanningBle = goIpManager.is(GoIPManagerState.SCANNING_BLE);
            if (e.didExit(GoIPManagerState.SCANNING_WIFI))
            {
                // done is true only when no saved device lists WiFi or IoT, so there is nothing
                // left to rescan for.
                boolean done = stopWifiScanIfIdle();
                if (!done)
                {
                    // Post-decrement: starting from 3, this allows three rescheduled WiFi scans
                    // (at 3, 2 and 1), then stops until discoverKnownDevices resets the count.
                    // There is no retry while a BLE scan runs or hub setup is pending.
                    if (wifiScanRetries-- > 0 && !scanningBle && !SetupFlow.needsHubSetup())
                    {
                        scheduleScan(ScanType.WiFi, scanTimeLimit);
                    }
                }
            }
            EventBus.getInstance().postKey(AppEvent.SCANNING_STATE_CHANGED);
        }
    }


    @Override
    public boolean accept(Event2 event)
    {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case NETWORK_CHANGE:
                    // Param 0 carries whether the network is now connected.
                    boolean connected = (boolean) event.getParam(0);
                    TaskManager.getScheduler().remove(discoverKnownTask);
                    stopScan();
                    // WiFi is shut down on every network change, whether the network came up or
                    // went down.
                    getGoIpManager().shutdownWifi();
                    Logger.log("!-- Got network change event!");
                    if (connected)
                    {
                        Home home = DeviceRegistry.getInstance().getCurrentHome();
                        List<AbstractDevice> devs = home != null ? home.devicesList() : new ArrayList<>();
                        for (AbstractDevice dev : devs)
                        {
                            if (dev.getConnection().getGoIPDevice() != null)
                            {
                                // WiFi and IoT transports are disconnected and invalidated, so
                                // rediscovery on the new network starts without them.
                                dev.getConnection().getGoIPDevice().disconnectAllAndInvalidateTransport(GoIPTransportType.WIFI, GoIPTransportType.IOT);
                            }
                        }
                        DeviceManager.getInstance().discoverKnownDevices(true);
                    } else
                    {
                        Logger.log("!-- Not connected.  Disconnecting and setting everything unreachable");
                        // With no network, only non-BLE devices are disconnected. Every saved
                        // device is then told its reachability changed.
                        DeviceManager.getInstance().disconnectDevices(true);
                        DeviceManager.getInstance().notifyReachabilityChanged();
                    }
                    // Returns true for the events handled here; anything else returns false.
                    return true;
            }
        }
        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        if (deviceEvent != null)
        {
            switch (deviceEvent)
            {
                case SWITCHED_TRANSPORT:
                    ProductDevice hd = (ProductDevice) event.getParam(0);
                    if (hd != null)
                    {
                        hd.onInitialized();
                    }
                    return true;
            }
        }
        return false;
    }


    /** This will attempt to add a device to the persistent connection list for the current home. */
    public void addDevice(AbstractDevice device)
    {
        promoteToSaved(device, null);
    }


    /** This will kick off a Bluetooth scan without a time limit. */
    public void startBluetoothScan()
    {
        startScan(ScanType.Bluetooth, null);
    }


    /** This will stop any scanning that may be currently running. This will only stop the scanning if it is currently in progress. */
    public void stopScan()
    {
        stopScanInternal();
    }


    /** This will refresh the provided device object, if it is known to this manager. */
    public void refreshDevice(GoIPDevice device)
    {
        ProductDevice hd = findByDevice(device);
        if (hd == null)
        {
            return;
        }
        hd.touchActivity();
    }


    /**
     * This will remove the forgotten device from GoIP Manager's cache, and the hashmaps of stored devices.
     */
    void removeDevice(ProductDevice handle)
    {
        String address = handle.getPairingId();
        // Removed from GoIP manager's cache and from both maps, so no later lookup finds it.
        goIpManager.removeDeviceFromCache(address);
        savedDevices.remove(address);
        discoveredDevices.remove(address);
    }


    public void clearDiscovered()
    {
        discoveredDevices.clear();
    }


    /**
     * This will disconnect all devices cached by this manager.
     */
    public void disconnectAll()
    {
        disconnectDevices(false);
    }


    /** This will call the internal discoverKnownDevices method, passing in 'false' for the clear parameter. */
    public void restartDiscovery()
    {
        discoverKnownDevices(false);
    }


    /**
     * This will fire off a discovery of all devices used in the user setup.
     * @param clearManagerCache If true, device cache will be cleared, and all previous devices discovered will be forgotten.
     */
    public void discoverKnownDevices(boolean clearManagerCache)
    {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        List<AbstractDevice> devices;
        if (home != null)
        {
            devices = home.devicesList();
        } else
        {
            devices = new ArrayList<>();
        }
        // Nothing is discovered while hub setup is pending.
        if (SetupFlow.needsHubSetup())
        {
            Logger.log("--== Skipping discover known since we are in setup");
            return;
        }
        Logger.log("--== Discover known devices is looking for " + devices.size() + " devices. " + clearManagerCache);
        if (clearManagerCache)
        {
            // With clearManagerCache, every cached GoIPDevice is cleared and each home device is
            // disconnected and detached, so the next discovery attaches new instances.
            clearCachedDevices(true);
            for (AbstractDevice dev : devices)
            {
                if (dev.getConnection().getGoIPDevice() != null)
                {
                    dev.getConnection().disconnect();
                }
                dev.getConnection().attachDevice(null);
            }
        }
        // With no home devices, no scan starts.
        if (devices.size() > 0)
        {
            if (clearManagerCache)
            {
                clearStaleDevices();
            }
            for (AbstractDevice d : devices)
            {
                // Each home device starts connecting before the scan starts.
                d.getConnection().connect();
            }
            // Resets the WiFi retry budget used by onEvent before a 10 s WiFi and IoT scan.
            wifiScanRetries = 3;
            startScan(DeviceManager.ScanType.WiFi_and_IoT, 10000L);
        }
    }


    /**
     * Returns the highest ranked discovered device of the given type, or null if there is none.
     */
    public ProductDevice getFirstDevice(ProductType type)
    {
        List<ProductDevice> devices = getDevicesOfType(type);
        sortDevicesByRank(devices);
        // The highest RSSI wins. Returns null when no discovered device matches.
        return devices.size() > 0 ? devices.get(0) : null;
    }


    public GoIPManager getGoIpManager()
    {
        return goIpManager;
    }


    public void onDeviceStateChanged(DeviceStateListener.StateEvent e)
    {
        onDeviceStateEvent(e);
    }
}
