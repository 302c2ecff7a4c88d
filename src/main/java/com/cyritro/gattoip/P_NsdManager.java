/*
 * Implements discovery on Android's NsdManager and turns its discovery and resolve callbacks into
 * ScanServiceListener calls. NsdManager start and stop complete asynchronously, so startScan and
 * stopScan record the wanted state in mStarted and make a platform call only when none is in
 * flight (mTransitioning). onDiscoveryStarted and onDiscoveryStopped then compare the outcome with
 * mStarted and issue the opposite call if the request changed meanwhile. The public scan methods
 * and the callbacks' state checks synchronize on this instance.
 */
package com.cyritro.gattoip;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.N)
final class P_NsdManager implements P_GoIPDiscoveryManager.IDiscoveryManager
{
	/**
	 * mStarted is the state last requested by the caller; mTransitioning is true while a platform
	 * start or stop call awaits its callback.
	 */
	private boolean mStarted;
	private boolean mTransitioning;
	private String mServiceType;
	private final NsdManager m_mngr_nsd;
	private DiscoveryListener m_discoveryListener_nsd = new DiscoveryListener();
	private final P_GoIPDiscoveryManager.ScanServiceListener m_listener;

	public P_NsdManager(Context ctx, P_GoIPDiscoveryManager.ScanServiceListener listener)
	{
		m_listener = listener;
		m_mngr_nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
	}

	@Override public final boolean autoResolves()
	{
		return false;
	}

	@Override public final void shutdown(boolean shutdownThread)
	{

	}

	/**
	 * Each call uses a new ResolveListener. info must come from NSD, since only those instances
	 * carry an NsdServiceInfo.
	 */
	@Override public final void requestServiceInfo(final P_ServiceInfo info)
	{
		NsdServiceInfo server = info.getServiceInfo_nsd();
		m_mngr_nsd.resolveService(server, new NsdManager.ResolveListener()
		{
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
			{
				if (m_listener != null)
				{
					m_listener.onServiceResolveFailed(info);
				}
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo)
			{
				if (m_listener != null)
				{
					Map<String, byte[]> map = serviceInfo.getAttributes();
					byte[] pairingIDbytes = map.get("id");
					// The "id" TXT attribute is decoded with the platform default charset, and an
					// absent attribute gives an empty pairing id.
					String pairingId = pairingIDbytes != null ? new String(pairingIDbytes) : "";
					m_listener.onServiceResolved(new P_ServiceInfo(serviceInfo, pairingId));
				}
			}
		});
	}

	@Override public final synchronized void startScan(String type)
	{
		if (mStarted)
		{
			Log.e("P_NsdManager", "Tried to start scan when it's already started!");
			return;
		}
		// The type is stored even when a call is in flight, so onDiscoveryStopped restarts with
		// the latest type.
		mServiceType = type;
		// While a start or stop is still pending, the discovery callbacks apply the latest state
		if (!mTransitioning)
		{
			startScan(type, NsdManager.PROTOCOL_DNS_SD, m_discoveryListener_nsd);
			mTransitioning = true;
		}
		mStarted = true;
	}

	@Override public final synchronized void stopScan()
	{
		if (!mStarted)
		{
			Log.e("P_NsdManager", "Tried to stop scanning when scanning is not running!");
			return;
		}
		if (!mTransitioning)
		{
			stopScan(m_discoveryListener_nsd);
			mTransitioning = true;
		}
		mStarted = false;
	}

	private void stopScan(DiscoveryListener listener)
	{
		m_mngr_nsd.stopServiceDiscovery(listener);
	}

	private void startScan(String type, int protcol, DiscoveryListener listener)
	{
		m_mngr_nsd.discoverServices(type, protcol, listener);
	}

	private final class DiscoveryListener implements NsdManager.DiscoveryListener
	{
		@Override
		public void onDiscoveryStarted(String regType)
		{
			if (m_listener != null)
			{
				m_listener.scanStarted();
			}
			// Example: startScan followed by stopScan before this callback only clears mStarted.
			// Here the flag is found false and discovery is stopped, and onDiscoveryStopped then
			// clears mTransitioning.
			synchronized (P_NsdManager.this)
			{
				if (!mStarted)
				{
					stopScan(m_discoveryListener_nsd);
				}
				else
				{
					mTransitioning = false;
				}
			}
		}

		@Override
		public void onDiscoveryStopped(String serviceType)
		{
			if (m_listener != null)
			{
				m_listener.scanStopped();
			}
			synchronized (P_NsdManager.this)
			{
				// A start was requested while the stop was pending, so discovery restarts and
				// mTransitioning stays true until onDiscoveryStarted.
				if (mStarted)
				{
					startScan(mServiceType, NsdManager.PROTOCOL_DNS_SD, m_discoveryListener_nsd);
				}
				else
				{
					mTransitioning = false;
				}
			}
		}

		@Override
		public void onServiceFound(NsdServiceInfo service)
		{
			if (m_listener != null)
			{
				m_listener.onServiceAdded(new P_ServiceInfo(service));
			}
		}

		@Override
		public void onServiceLost(NsdServiceInfo service)
		{
			if (m_listener != null)
			{
				m_listener.onServiceRemoved(new P_ServiceInfo(service));
			}
		}

		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode)
		{
			// Both flags are reset so that the next startScan makes a new platform call.
			synchronized (P_NsdManager.this)
			{
				mTransitioning = false;
				mStarted = false;
			}
			if (m_listener != null)
			{
				// The NSD error code is passed to the listener as its decimal string.
				m_listener.onStartScanFailed(String.valueOf(errorCode));
			}
		}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode)
		{
			if (m_listener != null)
				m_listener.onStopScanFailed(String.valueOf(errorCode));
		}
	}
}
