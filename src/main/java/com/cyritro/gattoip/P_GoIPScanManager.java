/*
 * Coordinates device discovery across BLE, Wi-Fi and IoT devices that have stored key pairs. Every
 * startScan overload routes into startScan_private, which restarts the BLE and Wi-Fi sub-scanners
 * and, for IoT, builds devices from key-store entries. The on* callbacks take discovery reports,
 * create or update GoIPDevice objects, add or drop transports, and post DiscoveryEvents. A
 * listener passed to startScan overrides the catch-all listener until stopScan clears it, and
 * onUpdate ends a timed scan once its length has passed.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.GoIPManager.DiscoveryListener;
import com.cyritro.gattoip.GoIPManager.DiscoveryListener.DiscoveryEvent;
import com.cyritro.gattoip.GoIPManager.DiscoveryListener.LifeCycle;
import com.cyritro.gattoip.GoIPManagerConfig.GoipScanFilter;
import com.cyritro.gattoip.TransportDetectionListener.ConnectedAction;
import com.cyritro.gattoip.TransportDetectionListener.Source;
import com.cyritro.gattoip.TransportDetectionListener.TransportDetectionEvent;
import com.cyritro.sweetblue.BleDevice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class P_GoIPScanManager {


    /**
     * Default IoT device names use this format; updateDeviceName later replaces names that still
     * carry its IoTDevice_ prefix.
     */
    private final static String IOT_NAME_BASE = "IoTDevice_%s";


    private final P_GoIPBleScanManager m_scanMngr_ble;
    private final P_GoIPWifiScanManager m_scanMngr_wifi;


    /**
     * Fallback listener set by setListener; it receives events only while no transient listener is
     * set.
     */
    DiscoveryListener m_discoveryListener_catchAll = null;


    /**
     * Listener given to a startScan call; it takes precedence over the catch-all and is cleared by
     * stopScan.
     */
    DiscoveryListener m_discoveryListener_transient = null;


    GoipScanFilter mScanFilter_transient = null;


    final GoIPManager m_mngr;


    private boolean mScanning;

    /**
     * Null means the scan has no time limit; otherwise onUpdate compares the elapsed milliseconds
     * against it.
     */
    private Long mScanLength;

    private long mScanStartTime;

    P_GoIPScanManager(GoIPManager mgr) {
        m_mngr = mgr;
        m_scanMngr_ble = new P_GoIPBleScanManager(this);
        m_scanMngr_wifi = new P_GoIPWifiScanManager(this);
    }

    /**
     * Collects device ids from key-store entries whose names contain _public or _private, with
     * those suffixes removed. The set merges the two entries of each pair into one id, and each id
     * the manager reports as paired becomes an IoT device.
     */
    private void scanIotDevices() {
        Set<String> pairedIotDevices = new HashSet<>();
        Map<String, String> prefs = m_mngr.keyStore().getAll();
        for (String key : prefs.keySet()) {
            if (key.contains("_public") || key.contains("_private")) {
                String keyToAdd = key.replace("_public", "").replace("_private", "");
                pairedIotDevices.add(keyToAdd);
            }
        }
        for (String id : pairedIotDevices) {
            if (m_mngr.hasIotPaired(id)) {
                // Example: AA:BB:CC:DD:EE:FF loses its colons to give AABBCCDDEEFF, then its first
                // eight characters, giving IoTDevice_EEFF. An id shorter than eight characters
                // after removing colons makes substring throw.
                m_mngr.newIotDevice(id, String.format(IOT_NAME_BASE, id.replace(":", "").substring(8)));
            }
        }
    }

    private void startScan_private(Long scanLength, GoIPTransportType... filters) {

        // Both sub-scanners are stopped first, so a new scan always starts from a stopped state,
        // even when only one transport is requested.
        stopScan_private();

        mScanLength = scanLength;
        if (scanLength != null) {
            // The start time is recorded only for timed scans; onUpdate ignores it while
            // mScanLength is null.
            mScanStartTime = System.currentTimeMillis();
        }

        mScanning = true;

        // Null, as passed by the no-argument startScan(), means every transport. An empty array
        // starts no scanner, although mScanning is still set.
        if (filters == null) {
            m_scanMngr_wifi.startScan();
            m_scanMngr_ble.startScan();
            scanIotDevices();
        } else {
            for (final GoIPTransportType transportType : filters) {
                switch (transportType) {
                    case BLE: {
                        m_scanMngr_ble.startScan();
                        break;
                    }
                    case WIFI: {
                        m_scanMngr_wifi.startScan();
                        break;
                    }
                    case IOT: {
                        scanIotDevices();
                        break;
                    }
                }
            }
        }
    }

    private void stopScan_private() {
        mScanning = false;

        m_scanMngr_wifi.stopScan();
        m_scanMngr_ble.stopScan();
    }

    /**
     * Replaces a default IoTDevice_ name with the native name of the BLE or Wi-Fi instance, but
     * only when the config allows it and the report is not for IOT. A null or mismatched instance
     * leaves the name unchanged.
     */
    private void updateDeviceName(GoIPTransportType type, Object instance, GoIPDevice device) {
        if (m_mngr.getConfig().updateDeviceNames && type != GoIPTransportType.IOT && device.getName().startsWith("IoTDevice_")) {
            String oldName = device.getName();
            String newName = null;

            switch (type) {
                case BLE: {
                    if (instance != null && instance instanceof BleDevice) {
                        BleDevice bleInstance = (BleDevice) instance;
                        newName = bleInstance.getName_native();
                    }
                    break;
                }
                case WIFI: {
                    if (instance != null && instance instanceof P_WifiDevice) {
                        P_WifiDevice wifiInstance = (P_WifiDevice) instance;
                        newName = wifiInstance.getName();
                    }
                    break;
                }
            }

            if (newName != null) {
                device.setName(newName);
                m_mngr.getLogger().i("ScanManager", String.format("Updated device name from %s to %s.", oldName, newName));
            }
        }
    }

    /**
     * Prefers the transient listener over the catch-all; a null-object device is reported through
     * ASSERT and nothing is dispatched.
     */
    public final void dispatch(final LifeCycle lifecycle, final GoIPDevice device) {
        if (device.isNull()) {
            this.m_mngr.ASSERT(!device.isNull(), "Device instance is null");
            return;
        }

        DiscoveryEvent event = new DiscoveryEvent(device, lifecycle);

        if (m_discoveryListener_transient != null) {
            m_mngr.postEvent(m_discoveryListener_transient, event);
        } else {
            m_mngr.postEvent(m_discoveryListener_catchAll, event);
        }
    }

    /**
     * The first sighting of a pairing id creates a device, marks it DISCOVERED and dispatches
     * DISCOVERED. For a known device, the state and name are refreshed. A report over a transport
     * the device lacks goes to handleTransportDetected when the device has a detection listener,
     * while a report over a transport it already has goes to ASSERT.
     */
    public final void onDiscovered(final String name, Object instance, final String pairingId, final GoIPTransportType transportType) {
        final GoIPDevice existingDevice = m_mngr.getDevice(pairingId);
        final boolean notAlreadyDiscovered = existingDevice.isNull();
        // This compares only against the device's current transport; hasTransport below also
        // checks its other transports.
        final boolean sameTransport = notAlreadyDiscovered ? false : existingDevice.getTransportType() == transportType;

        if (notAlreadyDiscovered) {
            final GoIPDevice newDevice = m_mngr.deviceMgr().new_fromDiscovery(name, instance, pairingId, transportType);

            newDevice.stateManager().add(GoIPDeviceState.DISCOVERED);
            dispatch(LifeCycle.DISCOVERED, newDevice);
        } else {
            existingDevice.stateManager().add(GoIPDeviceState.DISCOVERED);

            updateDeviceName(transportType, instance, existingDevice);
            if (!sameTransport && !existingDevice.hasTransport(transportType)) {
                if (existingDevice.getTransportDetectionListener() != null) {
                    PA_GoIPTransport newTrans = m_mngr.getDeviceManager().newTransport(instance, transportType);
                    TransportDetectionEvent event = new TransportDetectionEvent(existingDevice, Source.SCAN, null, newTrans);
                    m_mngr.handleTransportDetected(event);
                }
            } else {
                m_mngr.ASSERT(false, "New discovery of a device that we already have.");
            }
        }
    }

    /**
     * Works like onDiscovered, except that a repeat report over a transport the device already has
     * dispatches REDISCOVERED instead of asserting.
     */
    public final void onRediscovered(final String name, Object instance, final String pairingId, final GoIPTransportType transportType) {
        final GoIPDevice existingDevice = m_mngr.getDevice(pairingId);
        final boolean notAlreadyDiscovered = existingDevice.isNull();
        final boolean sameTransport = notAlreadyDiscovered ? false : existingDevice.getTransportType() == transportType;

        // For BLE, a device already bound to this native instance under another pairing id is
        // undiscovered first, so listeners get UNDISCOVERED before the new DISCOVERED.
        if (notAlreadyDiscovered) {
            if (transportType == GoIPTransportType.BLE) {
                GoIPDevice oldDevice = m_mngr.deviceMgr().findDeviceByBleInstance(instance);
                if (oldDevice != null) {
                    oldDevice.undiscover();
                    dispatch(LifeCycle.UNDISCOVERED, oldDevice);
                }
            }
            final GoIPDevice newDevice = m_mngr.deviceMgr().new_fromDiscovery(name, instance, pairingId, transportType);

            newDevice.stateManager().add(GoIPDeviceState.DISCOVERED);
            dispatch(LifeCycle.DISCOVERED, newDevice);
        } else {
            existingDevice.stateManager().add(GoIPDeviceState.DISCOVERED);
            updateDeviceName(transportType, instance, existingDevice);

            if (!sameTransport && !existingDevice.hasTransport(transportType)) {
                if (existingDevice.getTransportDetectionListener() != null) {
                    PA_GoIPTransport newTrans = m_mngr.getDeviceManager().newTransport(instance, transportType);
                    TransportDetectionEvent event = new TransportDetectionEvent(existingDevice, Source.SCAN, null, newTrans);
                    m_mngr.handleTransportDetected(event);
                }
            } else {
                dispatch(LifeCycle.REDISCOVERED, existingDevice);
            }
        }
    }

    /**
     * Unknown pairing ids are ignored. A report for a transport other than the current one only
     * removes that transport from the device.
     */
    public final void onUndiscovered(final String pairingId, Object instance, final GoIPTransportType transportType) {
        final GoIPDevice existingDevice = m_mngr.getDevice(pairingId);

        final boolean notAlreadyDiscovered = existingDevice.isNull();

        final boolean sameTransport = notAlreadyDiscovered ? false : existingDevice.getTransportType() == transportType;

        if (!notAlreadyDiscovered) {
            if (sameTransport) {
                // This does the reverse "replacement" logic. If there are multiple transports on this device,
                // replace the current one with the "null" one.
                existingDevice.stateManager().add(GoIPDeviceState.UNDISCOVERED);
                // Example: a device on BLE that also holds a Wi-Fi transport gets the null
                // transport switched in and is kept. A device with only its current transport is
                // undiscovered, and UNDISCOVERED is dispatched.
                if (existingDevice.transportCount() > 1) {
                    P_GoIPTransport_Null nullTrans = new P_GoIPTransport_Null();
                    existingDevice.addTransport(nullTrans);
                    existingDevice.switchTransport(nullTrans, ConnectedAction.SWITCH_TRANSPORT);
                } else {
                    m_mngr.deviceMgr().onUndiscovery(existingDevice);
                    dispatch(LifeCycle.UNDISCOVERED, existingDevice);
                }
            } else {
                existingDevice.removeTransport(transportType);
            }
        }
    }

    /**
     * currentTime must be wall-clock milliseconds, because the start time comes from
     * System.currentTimeMillis(). Example: start at 10000 with length 5000, and the scan stops
     * once currentTime reaches 15000.
     */
    public final void onUpdate(final long currentTime) {
        if (mScanning) {
            // A scan started without a length is never stopped here.
            if (mScanLength != null) {
                final long timeSinceStart = currentTime - mScanStartTime;
                if (timeSinceStart >= mScanLength) {
                    m_mngr.stopScan();
                }
            }
        }
    }

    public final void setListener(final DiscoveryListener listener) {
        m_discoveryListener_catchAll = listener;
    }

    /**
     * Deprecated single-type form; transportType reaches startScan_private as a one-element filter
     * array.
     */
    @Deprecated
    public final void startScan(final Long scanLength, final GoIPTransportType transportType, final DiscoveryListener listener) {
        this.m_discoveryListener_transient = listener;
        startScan_private(scanLength, transportType);
    }

    /**
     * When Wi-Fi is not scanning, stops everything through stopScan, clearing the transient
     * listener and the time limit. Otherwise only the BLE scanner stops, and mScanning stays true.
     */
    public final void stopBleScan() {
        if (!m_scanMngr_wifi.isScanning()) {
            stopScan();
        } else {
            m_scanMngr_ble.stopScan();
        }
    }

    /**
     * Clearing the transient listener sends later events to the catch-all listener.
     */
    public final void stopScan() {
        m_discoveryListener_transient = null;
        mScanLength = null;
        mScanFilter_transient = null;

        stopScan_private();
    }

    /**
     * Mirror of stopBleScan with the roles of Wi-Fi and BLE swapped.
     */
    public final void stopWifiScan() {
        if (!m_scanMngr_ble.isScanning()) {
            stopScan();
        } else {
            m_scanMngr_wifi.stopScan();
        }
    }

    public final void startScan(final Long scanLength, final DiscoveryListener listener, final GoIPTransportType... filters) {
        this.m_discoveryListener_transient = listener;
        startScan_private(scanLength, filters);
    }

    @Deprecated
    public final void startScan(final GoIPTransportType transportType, final DiscoveryListener listener) {
        this.m_discoveryListener_transient = listener;
        startScan(transportType);
    }

    public final void startScan(final DiscoveryListener listener, final GoIPTransportType... filters) {
        this.m_discoveryListener_transient = listener;
        startScan(filters);
    }

    /**
     * Sets the transient listener, then scans every transport without a time limit.
     */
    public final void startScan(final DiscoveryListener listener) {
        this.m_discoveryListener_transient = listener;
        startScan();
    }

    public final void startScan(final Long scanLength, final GoIPTransportType... filters) {
        startScan_private(scanLength, filters);
    }

    /**
     * A call with no arguments binds to startScan() below, which passes null and scans everything.
     * Only an explicit empty array arrives here empty and starts nothing.
     */
    public final void startScan(final GoIPTransportType... filters) {
        startScan_private(null, filters);
    }

    public final void startScan() {
        startScan_private(null, null);
    }
}
