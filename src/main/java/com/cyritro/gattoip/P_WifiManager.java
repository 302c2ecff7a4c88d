/*
 * Keeps the process-wide registry of Wi-Fi devices and turns discovery callbacks into discovered,
 * rediscovered and undiscovered events. Callbacks from the discovery manager are re-posted onto a
 * private handler thread. There, found services queue in m_devices_discovered and are resolved one
 * at a time: each resolution result removes its entry and calls resolveServices to start the next.
 * Resolved services with a pairing id become P_WifiDevice entries in a concurrent map keyed by
 * that id.
 */
package com.cyritro.gattoip;

import android.content.Context;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class P_WifiManager
{

	private static final String TAG = "P_WifiManager";

	/**
	 * Created lazily by get from the application context; later calls return the same instance
	 * whatever context they pass.
	 */
	private static P_WifiManager s_instance = null;

	/**
	 * Guards name searches over the device map and insertions by newDevice.
	 */
	private final Object mapLock = new Object();


	private final P_GoIPDiscoveryManager m_discMgr;
	private final P_GoIPDiscoveryManager.ScanServiceListener m_scanServiceListener = new WifiScanServiceListener();
	private I_DiscoveryListener m_discoveryListener;

	private final Context m_applicationContext;

	private final P_ThreadHandler mPostHandler;

	/**
	 * Services seen but not yet resolved, in arrival order; names stay unique because
	 * onServiceFound_wifiMngr checks isServiceFound before adding.
	 */
	private final ArrayList<P_ServiceInfo> m_devices_discovered = new ArrayList<P_ServiceInfo>(0);
	private final Map<String, P_WifiDevice> m_devices_wifi = new ConcurrentHashMap<String, P_WifiDevice>(0);

	private boolean m_scanning;

	public interface I_DiscoveryListener
	{
		void onDiscovered(P_WifiDevice device);
		void onRediscovered(P_WifiDevice device);
		void onUndiscovered(P_WifiDevice device);
	}

	private final class WifiScanServiceListener implements P_GoIPDiscoveryManager.ScanServiceListener
	{

		@Override
		public final void onServiceAdded(final P_ServiceInfo service)
		{
			// Callbacks may come from discovery threads, so the handling is moved onto the post
			// thread and the unsynchronized discovered list is worked on from that thread.
			if (postNeeded())
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						onServiceFound_wifiMngr(service);
					}
				});
			}
			else
			{
				onServiceFound_wifiMngr(service);
			}
		}

		@Override
		public final void onServiceRemoved(final P_ServiceInfo service)
		{
			if (postNeeded())
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						onServiceLost_wifiMngr(service);
					}
				});
			}
			else
			{
				onServiceLost_wifiMngr(service);
			}
		}

		@Override
		public final void onServiceResolveFailed(final P_ServiceInfo info)
		{
			// A failed resolution drops the service from the queue and moves on to the next
			// unresolved one, so one bad service does not stall the rest.
			if (postNeeded())
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						removeFoundService(info.getName());
						resolveServices();
					}
				});
			}
			else
			{
				removeFoundService(info.getName());
				resolveServices();
			}
		}

		@Override
		public final void onServiceResolved(final P_ServiceInfo service)
		{
			if (postNeeded())
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						onServiceResolved_wifiMngr(service);
					}
				});
			}
			else
			{
				onServiceResolved_wifiMngr(service);
			}
		}

		@Override
		public final void onStartScanFailed(String reason)
		{
			// Clearing the flag lets a later startScan try again.
			getLogger().e(TAG, "Couldn't start scan because of " + reason);
			onScanStop();
		}

		@Override
		public final void onStopScanFailed(String reason)
		{
			getLogger().e(TAG, "Couldn't stop scan because of " + reason);
		}

		@Override
		public final void scanStarted()
		{
			onScanStart();
		}

		@Override
		public final void scanStopped()
		{
			onScanStop();
		}
	}

	private P_WifiManager(Context context)
	{
		m_applicationContext = context.getApplicationContext();
		mPostHandler = new P_ThreadHandler("WifiManager Thread");
		m_discMgr = new P_GoIPDiscoveryManager(getApplicationContext(), PE_DiscoveryType.JMDNS, m_scanServiceListener);
	}

	public static P_WifiManager get(Context context)
	{
		if (s_instance == null)
			s_instance = new P_WifiManager(context.getApplicationContext());

		return s_instance;
	}

	/**
	 * Linear search by display name; returns the NULL device rather than null when nothing
	 * matches.
	 */
	private P_WifiDevice getDevice_byName(String name)
	{
		synchronized(mapLock)
		{
			for (String pairingId : m_devices_wifi.keySet())
			{
				P_WifiDevice device = m_devices_wifi.get(pairingId);

				if (device.getName().equals(name))
					return m_devices_wifi.get(pairingId);
			}
		}

		return P_WifiDevice.NULL;
	}

	private GoIPLogger getLogger()
	{
		return GoIPManager.get().getLogger();
	}

	private boolean isScanning()
	{
		return m_scanning;
	}

	private boolean isServiceFound(String name)
	{
		for (int i = 0; i < m_devices_discovered.size(); i++)
		{
			P_ServiceInfo info = m_devices_discovered.get(i);

			if (info.getName().equals(name))
				return true;
		}

		return false;
	}

	private void onScanStart()
	{
		m_scanning = true;
	}

	private void onScanStop()
	{
		m_scanning = false;
	}

	private void onServiceFound_wifiMngr(P_ServiceInfo info)
	{
		String name = info.getName();

		P_WifiDevice wifiDev = getDevice_byName(name);

		// A name already tied to a device counts as a rediscovery and is not queued again.
		if (!wifiDev.isNull())
		{
			if (m_discoveryListener != null)
				m_discoveryListener.onRediscovered(wifiDev);
		}
		else if (!isServiceFound(name))
		{
			m_devices_discovered.add(info);
		}

		// Resolution is kicked off only when the queue holds exactly one entry, as after the first
		// arrival into an empty queue; with more entries, later ones are picked up as each earlier
		// result calls resolveServices.
		if (m_devices_discovered.size() == 1)
			resolveServices();
	}

	private void onServiceLost_wifiMngr(P_ServiceInfo info)
	{
		String name = info.getName();

		//	Remove from list
		removeFoundService(name);

		//	Check to see if this is one of our known devices
		P_WifiDevice wifiDev = getDevice_byName(name);

		// Only the listener is told; the device stays in m_devices_wifi until removeDevice is
		// called.
		if (!wifiDev.equals(P_WifiDevice.NULL))
		{
			String message = String.format("Device '%s' with pairing id of %s is no longer found.", name, info.getPairingId());
			getLogger().d(TAG, message);

			if (m_discoveryListener != null)
				m_discoveryListener.onUndiscovered(wifiDev);
		}
	}


	private void onServiceResolved_wifiMngr(P_ServiceInfo info)
	{
		String pairingId = info.getPairingId();
		// A service without a pairing id cannot be keyed in the device map, so it is dropped. A
		// known pairing id is also dropped without an event when the discovery manager needs
		// explicit resolves, while auto-resolving managers fall through and report a rediscovery.
		if (true == pairingId.isEmpty())
		{
			//	Remove from list
			removeFoundService(info.getName());
		}
		else if (hasDevice_byPairingId(pairingId) == true && !m_discMgr.autoResolves())
		{
			//	Remove from list
			removeFoundService(info.getName());
		}
		else
		{
			//	Remove from list
			removeFoundService(info.getName());

			// Example: the first resolve of pairing id P creates and stores a device and fires
			// onDiscovered; a later resolve of P under an auto-resolving manager finds it here and
			// fires onRediscovered.
			P_WifiDevice wifiDev = getDevice_byPairingId(pairingId);
			boolean rediscovered;

			if (wifiDev.isNull())
			{
				wifiDev = newDevice(pairingId, info.getName(), info.getAddress());
				wifiDev.setPairingId(info.getPairingId());
				rediscovered = false;
			}
			else
			{
				//	This device is already known
				rediscovered = true;
			}

			String message = String.format("%sFound device '%s' at %s, with pairing id of %s", (rediscovered ? "Re-" : ""), info.getName(), info.getAddress().toString(), info.getPairingId());

			getLogger().d(TAG, message);

			if (m_discoveryListener != null)
			{
				if (rediscovered)
					m_discoveryListener.onRediscovered(wifiDev);
				else
					m_discoveryListener.onDiscovered(wifiDev);

			}
		}

		// Continues the one-at-a-time chain with the next queued service.
		resolveServices();
	}

	private void removeFoundService(String name)
	{
		for (int i = 0; i < m_devices_discovered.size(); i++)
		{
			P_ServiceInfo info = m_devices_discovered.get(i);

			if (info.getName().equals(name))
				m_devices_discovered.remove(i);
		}
	}

	private void resolveServices()
	{
		// Requests resolution for just the first queued service not yet known by name; the result
		// callback comes back here for the next one.
		for (P_ServiceInfo info : m_devices_discovered)
		{
			P_WifiDevice wifiDev = getDevice_byName(info.getName());

			//	We haven't resolved this one, let's do that
			if (wifiDev.isNull())
			{
				m_discMgr.resolveServiceInfo(info);
				break;
			}
		}
	}

	public final Context getApplicationContext()
	{
		return m_applicationContext;
	}

	public final P_WifiDevice getDevice_byPairingId(String pairingId)
	{
		if (m_devices_wifi.containsKey(pairingId))
			return m_devices_wifi.get(pairingId);
		else
			return P_WifiDevice.NULL;
	}

	final PE_DiscoveryType getDiscoveryType()
	{
		return m_discMgr.getDiscoveryType();
	}

	public final boolean hasDevice_byPairingId(String pairingId)
	{
		P_WifiDevice test = getDevice_byPairingId(pairingId);
		return !test.isNull();
	}

	public final P_WifiDevice newDevice(String pairingId, String name, InetAddress address)
	{
		// Returns the existing device for a known pairing id, so repeated calls never replace a
		// stored device.
		if (hasDevice_byPairingId(pairingId))
			return getDevice_byPairingId(pairingId);

		P_WifiDevice newDevice = new P_WifiDevice(this, pairingId, name, address, false);

		synchronized(mapLock)
		{
			m_devices_wifi.put(pairingId, newDevice);
		}

		return newDevice;
	}

	final void post(Runnable runnable)
	{
		mPostHandler.post(runnable);
	}

	final boolean postNeeded()
	{
		// True on any thread other than the post thread, so work already on that thread runs
		// inline.
		return Thread.currentThread() != mPostHandler.getThread();
	}

	final void removeDevice(String pairingId)
	{
		m_devices_wifi.remove(pairingId);
	}

	public final void setDiscoveryType(PE_DiscoveryType type)
	{
		m_discMgr.setDiscoveryType(type);
	}

	public final void setListener_Discovery(I_DiscoveryListener discoveryListener)
	{
		m_discoveryListener = discoveryListener;
	}

	final void shutdown(boolean release)
	{
		m_discMgr.shutdown(release);
	}

	public final void startScan(String serviceType)
	{
		// Refuses a second start; the flag is set before asking the discovery manager, so a start
		// still in progress also counts.
		if (isScanning())
		{
			getLogger().w(TAG, "Start scan called when already scanning.");
			return;
		}

		getLogger().d(TAG, "Starting wifi scan for devices...");
		onScanStart();
		m_discMgr.startScan(serviceType);
	}

	public final void stopScan()
	{
		if (isScanning())
		{
			getLogger().d(TAG, "Stopping wifi device scan.");
			m_discMgr.stopScan();
			onScanStop();
			return;
		}

		getLogger().w(TAG, "Stop scan called when not scanning.");
	}
}
