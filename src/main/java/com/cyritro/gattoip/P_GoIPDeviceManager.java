/*
 * Keeps the set of known GoIPDevices in a map keyed by pairing id and guarded by deviceMapLock.
 * Devices are created from scan discovery or by explicit creation, each with a transport built by
 * one of the two newTransport overloads. When a pairing id is already known, the new transport is
 * reported through handleTransportDetected and no second device is made. Removing a device also
 * removes the BLE device with the same pairing id from the BLE cache and removes the Wi-Fi device
 * from the Wi-Fi manager. Lookups that miss return GoIPDevice.NULL or BleDevice.NULL, except
 * findDeviceByBleInstance, which returns null.
 */
package com.cyritro.gattoip;

import app.conduit.IotService;

import com.cyritro.sweetblue.BleDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class P_GoIPDeviceManager
{

	private final GoIPManager m_mngr;
	private final HashMap<String, GoIPDevice> m_devices_map = new HashMap<>();
	private final Object deviceMapLock = new Object();

	P_GoIPDeviceManager(GoIPManager mngr) {
		m_mngr = mngr;
	}

	private BleDevice getBleDeviceFromPairingId(String pairingId)
	{
		for( BleDevice device: m_mngr.mngr_ble().getDevices_List() )
		{
			final String devicePairingId = P_GoIPBleScanManager.getPairingId(device);

			if( devicePairingId.equals(pairingId) )
			{
				return device;
			}
		}

		return BleDevice.NULL;
	}

	/**
	 * Has three outcomes. If the device already exists with this transport type, it logs an error,
	 * re-dispatches REDISCOVERED and returns the existing device. If it exists without that type,
	 * the new transport is reported as detected on the existing device. Otherwise a new device is
	 * created and DISCOVERED is dispatched.
	 */
	private final GoIPDevice new_fromExplicitCreation(String pairingId, String name, GoIPTransportType transportType, Object transportData, Object sweetblueEvent)
	{
		final GoIPDevice existing = get(pairingId);

		if( !existing.isNull() )
		{
			if( existing.hasTransport(transportType) )
			{
				m_mngr.getLogger().e("GoIPDeviceManager", "Tried adding new GoIPDevice, when the chosen GoIPDevice already exists, and already has a " + transportType + " transport type.");
				m_mngr.scanMgr().dispatch(GoIPManager.DiscoveryListener.LifeCycle.REDISCOVERED, existing);
				return existing;
			}

			final PA_GoIPTransport transport = newTransport(pairingId, transportType, name, transportData);

			TransportDetectionListener.TransportDetectionEvent e = new TransportDetectionListener.TransportDetectionEvent(existing, TransportDetectionListener.Source.NEW_DEVICE, sweetblueEvent, transport);

			m_mngr.handleTransportDetected(e);

			return existing;
		}

		final PA_GoIPTransport newTransport = newTransport(pairingId, transportType, name, transportData);
		final GoIPDevice device = new_fromWhatever(newTransport, pairingId, name, sweetblueEvent);

		m_mngr.scanMgr().dispatch(GoIPManager.DiscoveryListener.LifeCycle.DISCOVERED, device);

		return device;
	}

	/**
	 * Synchronized on this manager, so the has-then-put check in this method never interleaves
	 * with another call to it. If another caller stored the id first, the transport is attached to
	 * that stored device, and the freshly built GoIPDevice is discarded.
	 */
	private synchronized GoIPDevice new_fromWhatever(PA_GoIPTransport transport, String pairingId, String name, Object event)
	{
		final GoIPDevice device = new GoIPDevice(m_mngr, transport, pairingId, name);

		if( has(device))
		{
			GoIPDevice usableDevice = get(pairingId);

			TransportDetectionListener.TransportDetectionEvent e = new TransportDetectionListener.TransportDetectionEvent(usableDevice, TransportDetectionListener.Source.NEW_DEVICE, event, transport);

			m_mngr.handleTransportDetected(e);

			return usableDevice;
		}

		put(device);

		return device;
	}

	/**
	 * Iterates over a copy of the BLE device list, so removing from the cache cannot disturb the
	 * loop. Null entries and devices without a pairing id are skipped, and only the first match is
	 * removed.
	 */
	private void removeBleDevice(String pairingId)
	{
		BleDevice removeMe = null;

		for (BleDevice device : new ArrayList<>(m_mngr.mngr_ble().getDevices_List()))
		{
			if (device == null)
			{
				continue;
			}

			final String devicePairingId = P_GoIPBleScanManager.getPairingId(device);

			if (devicePairingId == null)
			{
				continue;
			}
			if (devicePairingId.equals(pairingId))
			{
				removeMe = device;
				break;
			}
		}

		if( removeMe != null )
		{
			m_mngr.mngr_ble().removeDeviceFromCache(removeMe);
		}
	}

	/**
	 * Removal goes through the iterator so the map can shrink during the loop. Paired devices are
	 * kept unless includePaired is true. The BLE cache and Wi-Fi entries are removed while
	 * deviceMapLock is still held.
	 */
	public final void clearAll(boolean includePaired)
	{
		synchronized (deviceMapLock)
		{
			Iterator<GoIPDevice> it = m_devices_map.values().iterator();

			while(it.hasNext())
			{
				GoIPDevice device = it.next();

				if( includePaired || !device.hasPaired() )
				{
					it.remove();
					removeBleDevice(device.getPairingId());
					m_mngr.mngr_wifi().removeDevice(device.getPairingId());
				}
			}
		}
	}

	public final void disconnectAll()
	{
		// Iterates a snapshot from getDeviceList, so disconnecting cannot modify the collection
		// being walked.
		for( GoIPDevice device : getDeviceList() )
		{
			if( device.isAny(GoIPDeviceState.CONNECTED, GoIPDeviceState.CONNECTING, GoIPDeviceState.INITIALIZED) )
			{
				device.disconnectAllTransports();
			}
		}
	}

	/**
	 * The map is cloned under the lock and searched outside it. Matching uses reference identity
	 * (==) against the BLE transport's underlying device object.
	 */
	final GoIPDevice findDeviceByBleInstance(Object bleInstance)
	{
		HashMap<String, GoIPDevice> clone;
		synchronized (deviceMapLock)
		{
			clone = (HashMap<String, GoIPDevice>) m_devices_map.clone();
		}

		for( GoIPDevice device : clone.values() )
		{
			P_GoIPBleTransport transport = (P_GoIPBleTransport) device.getTransport(GoIPTransportType.BLE);
			if (transport != null && transport.m_device_ble == bleInstance)
			{
				return device;
			}
		}
		return null;
	}

	public final GoIPDevice get(String pairingId)
	{
		synchronized (deviceMapLock)
		{
			GoIPDevice device = m_devices_map.get(pairingId);
			if (device == null)
			{
				return GoIPDevice.NULL;
			}
			return device;
		}
	}

	/**
	 * Calls equals on the argument, so BLE devices that have no pairing id simply fail to match;
	 * pairingId itself must be non-null.
	 */
	public final BleDevice getBleDeviceByPairingId(final String pairingId)
	{
		for (BleDevice device : m_mngr.mngr_ble().getDevices_List())
		{
			final String devicePairingId = P_GoIPBleScanManager.getPairingId(device);
			if( pairingId.equals(devicePairingId) )
			{
				return device;
			}
		}
		return BleDevice.NULL;
	}

	/**
	 * Only devices whose current transport type is WIFI are compared by IP address. A null address
	 * returns GoIPDevice.NULL without taking the lock.
	 */
	public final GoIPDevice getByIP(InetAddress address)
	{
		if( address != null )
		{
			synchronized (deviceMapLock)
			{
				for( GoIPDevice device : m_devices_map.values() )
				{
					if( device.getTransportType() == GoIPTransportType.WIFI )
					{
						if(address.equals(((P_GoIPWifiTransport)device.m_transport).getIpAddress()))
						{
							return device;
						}
					}
				}
			}
		}

		return GoIPDevice.NULL;
	}

	public final List<GoIPDevice> getDeviceList()
	{
		synchronized (deviceMapLock)
		{
			return new ArrayList<>(m_devices_map.values());
		}
	}

	/**
	 * Chooses a fallback transport after forTransport. BLE falls back to WIFI when the Wi-Fi
	 * manager knows the id. WIFI falls back to IOT when IoT is paired, and IOT falls back to WIFI.
	 * If no condition holds, or for any other type, the result is NULL; for example, BLE with no
	 * Wi-Fi device gives NULL, and IOT is never tried.
	 */
	public final GoIPTransportType getNewTransportType(String pairingId, GoIPTransportType forTransport)
	{
		switch (forTransport)
		{
			case BLE:
			{
				if (m_mngr.mngr_wifi().hasDevice_byPairingId(pairingId)) return GoIPTransportType.WIFI;
				else break;
			}
			case WIFI:
			{
				if ( m_mngr.hasIotPaired(pairingId) ) return GoIPTransportType.IOT;
				else break;
			}
			case IOT:
			{
				if (m_mngr.mngr_wifi().hasDevice_byPairingId(pairingId)) return GoIPTransportType.WIFI;
				else break;
			}
		}

		return GoIPTransportType.NULL;
	}

	public final boolean has(GoIPDevice device)
	{
		return !get(device.getPairingId()).isNull();
	}

	/**
	 * The source must be a BleDevice for BLE or a P_WifiDevice for WIFI; otherwise the cast
	 * throws. For IOT, a source that is not an IotService is replaced by the manager's IoT
	 * service.
	 */
	public final PA_GoIPTransport newTransport(Object source, GoIPTransportType forTransport)
	{
		final PA_GoIPTransport transport;

		switch (forTransport)
		{
			case BLE: {
				final BleDevice device = (BleDevice) source;

				if (device.isNull()) {
					transport = new P_GoIPTransport_Null();
				} else {
					transport = new P_GoIPBleTransport(device);
				}

				break;
			}
			case WIFI: {
				final P_WifiDevice device = (P_WifiDevice) source;

				if (device.isNull()) {
					transport = new P_GoIPTransport_Null();
				} else {
					transport = new P_GoIPWifiTransport(device);
				}

				break;
			}
			case IOT: {

				IotService service;

				if (source instanceof IotService)
				{
					service = (IotService) source;
				}
				else
				{
					service = m_mngr.getIotManager();
				}

				if (service != null) transport = new P_GoIPIotTransport(service);
				else transport = new P_GoIPTransport_Null();

				break;
			}
			default: {
				transport = new P_GoIPTransport_Null();
				break;
			}
		}

		// Every null-transport result is reported through ASSERT, but it is still returned to the
		// caller.
		if (transport.isNull())
		{
			m_mngr.ASSERT(false, "Expected new transport to not be null.");
		}

		return transport;
	}

	/**
	 * Creates a device only when the pairing id is unknown; otherwise it asserts and returns the
	 * stored device. No originating event is passed on.
	 */
	public final GoIPDevice new_fromDiscovery(String name, Object device, String pairingId, GoIPTransportType forTransport)
	{
		final GoIPDevice existing = get(pairingId);

		if( existing.isNull() )
		{
			PA_GoIPTransport transport = newTransport(device, forTransport);

			return new_fromWhatever(transport, pairingId, name, null);
		}

		m_mngr.ASSERT(false, "Already have a device but tried to create a new one.");

		return existing;
	}

	/**
	 * The transportData passed to new_fromExplicitCreation must match the type: an InetAddress for
	 * WIFI, a BLE address String for BLE, and null for NULL and IOT.
	 */
	public final GoIPDevice new_fromExplicitCreationOnWifi(String pairingId, InetAddress ipAddress, String name, Object event)
	{
		return new_fromExplicitCreation(pairingId, name, GoIPTransportType.WIFI, ipAddress, event);
	}

	public final GoIPDevice new_fromExplicitCreation_Ble(String pairingId, String bleAddress, String name, Object event)
	{
		return new_fromExplicitCreation(pairingId, name, GoIPTransportType.BLE, bleAddress, event);
	}

	public final GoIPDevice new_fromExplicitCreation_Null(String pairingId, String name, Object event)
	{
		return new_fromExplicitCreation(pairingId, name, GoIPTransportType.NULL, null, event);
	}

	public final GoIPDevice new_fromExplicitIotCreation(final String pairingId, final String name, final Object sweetblueEvent)
	{
		return new_fromExplicitCreation(pairingId, name, GoIPTransportType.IOT, null, sweetblueEvent);
	}

	/**
	 * Removal also clears the BLE cache and Wi-Fi entries through remove; an untracked device only
	 * triggers an ASSERT.
	 */
	public final void  onUndiscovery(GoIPDevice device)
	{
		if( has( device ) )
		{
			remove( device );
		}
		else
		{
			m_mngr.ASSERT(false, "Device undiscovered but we're not tracking the device!");
		}
	}

	public final void onUpdate(final long currentTime)
	{
		synchronized (deviceMapLock)
		{
			// Each device's onUpdate runs while deviceMapLock is held.
			for( GoIPDevice device : m_devices_map.values() )
			{
				device.onUpdate(currentTime);
			}
		}
	}

	/**
	 * A duplicate pairing id is reported with an ASSERT and does not replace the stored device.
	 */
	final void put(GoIPDevice device)
	{
		if( has(device) )
		{
			m_mngr.ASSERT(false, "Already have a device");
		}
		else
		{
			synchronized (deviceMapLock)
			{
				m_devices_map.put(device.getPairingId(), device);
			}
		}
	}

	/**
	 * Order: drop from the map first, then from the BLE cache, then from the Wi-Fi manager.
	 */
	final void remove(GoIPDevice device)
	{
		removeFromMap(device);
		removeBleDevice(device.getPairingId());
		m_mngr.mngr_wifi().removeDevice(device.getPairingId());
	}

	final void removeFromMap(GoIPDevice device)
	{
		synchronized (deviceMapLock)
		{
			m_devices_map.remove(device.getPairingId());
		}
	}

	/**
	 * Filters by each device's current transport type, under the lock.
	 */
	public final List<GoIPDevice> getDeviceList(GoIPTransportType type)
	{
		List<GoIPDevice> devices = new ArrayList<>();
		synchronized (deviceMapLock)
		{
			Collection<GoIPDevice> goipDevices = m_devices_map.values();
			for( GoIPDevice device : goipDevices )
			{
				if( device.getTransportType() == type )
				{
					devices.add(device);
				}
			}
		}
		return devices;
	}

	/**
	 * Unlike newTransport(Object, GoIPTransportType), this overload builds the underlying BLE or
	 * Wi-Fi device itself from the transportData.
	 */
	final PA_GoIPTransport newTransport(String pairingId, GoIPTransportType transportType, String name, Object transportData)
	{
		switch (transportType)
		{
			case BLE:
			{
				final String bleAddress = (String) transportData;
				final BleDevice device_ble = m_mngr.mngr_ble().newDevice(bleAddress);
				return new P_GoIPBleTransport(device_ble);
			}
			case WIFI:
			{
				final InetAddress ipAddress = (InetAddress) transportData;
				final P_WifiDevice wifiDevice = m_mngr.mngr_wifi().newDevice(pairingId, name, ipAddress);
				// As for a device found on the network: rediscovery by name reports this id.
				wifiDevice.setPairingId(pairingId);
				return new P_GoIPWifiTransport(wifiDevice);
			}
			case IOT:
			{
				return new P_GoIPIotTransport(m_mngr.getIotManager());
			}
			default:
			{
				return new P_GoIPTransport_Null();
			}
		}
	}
}
