/*
 * Tracks network services of one type through a resolver and reports changes to a scan listener.
 * Each change callback hands over the full current service map. That map is copied into
 * m_cachedDevices and then compared against m_devices, so the listener hears about removals first
 * and then new entries, which are reported as already resolved. Changing the service type in
 * startScan rebuilds the resolver.
 */
package com.cyritro.gattoip;

import android.content.Context;

import c.j.a.a;
import c.j.a.e_2;

import java.util.ArrayList;
import java.util.Map;

final class P_TinyDnsManager implements P_GoIPDiscoveryManager.IDiscoveryManager
{
	private final P_GoIPDiscoveryManager.ScanServiceListener m_listener;
	private a m_resolver;
	private String m_serviceType;
	/**
	 * Services already reported to the listener; the cache list holds the latest snapshot that
	 * they are compared against.
	 */
	private final ArrayList<P_ServiceInfo> m_devices = new ArrayList<P_ServiceInfo>(0);
	private final ArrayList<P_ServiceInfo> m_cachedDevices = new ArrayList<P_ServiceInfo>(0);

	public P_TinyDnsManager(Context context, P_GoIPDiscoveryManager.ScanServiceListener listener)
	{
		m_listener = listener;

		initResolver(context, "_hap._tcp");
	}


	private void addCachedDevice(P_ServiceInfo info)
	{
		if (!m_cachedDevices.contains(info))
			m_cachedDevices.add(info);
	}

	private void determineAddsAndRemovals()
	{
		//	Remove the devices that are no longer in the cached list, then add the new ones
		P_ServiceInfo info;
		// Walks backwards so remove(i) never shifts an index still to be visited. For example,
		// devices {A, C} against cache {A, B}: C is removed and reported, then B is added and
		// reported resolved.
		for (int i = m_devices.size()-1; i >= 0; i--)
		{
			if (!m_cachedDevices.contains(m_devices.get(i)))
			{
				info = m_devices.remove(i);

				if (m_listener != null)
					m_listener.onServiceRemoved(info);
			}
		}
		final int SIZE = m_cachedDevices.size();
		for (int i = 0; i < SIZE; i++)
		{
			if (!m_devices.contains(m_cachedDevices.get(i)))
			{
				m_devices.add(m_cachedDevices.get(i));
				postToResolvedListener(m_cachedDevices.get(i));
			}
		}
	}

	private void initResolver(Context context, String serviceType)
	{
		m_serviceType = serviceType;

		final e_2 config = new e_2(serviceType, new a.f_2()
		{
			@Override
			public void onServicesChanged(Map<String, c.j.a.b.c_2> map)
			{
				// The cache is rebuilt from scratch each time, so a service missing from the new
				// map drops out in the comparison below.
				m_cachedDevices.clear();
				for (c.j.a.b.c_2 serviceInfo : map.values())
					addCachedDevice(new P_ServiceInfo(serviceInfo));

				determineAddsAndRemovals();
			}
		});

		config.c = 2500;
		config.a = true;

		m_resolver = new a(context, config);
	}

	private void postToResolvedListener(final P_ServiceInfo info)
	{
		if (m_listener != null)
			m_listener.onServiceResolved(info);
	}


	@Override
	public final boolean autoResolves()
	{
		// Services arrive from the change callback already resolved, which is why
		// requestServiceInfo does nothing.
		return true;
	}

	@Override
	public final void requestServiceInfo(P_ServiceInfo info)
	{
		//	Do nothing
	}

	@Override
	public final void shutdown(boolean release)
	{
		//	Do nothing
	}

	@Override
	public final void startScan(String serviceType)
	{
		// A different type needs a fresh resolver; a failure while tearing down the old one is
		// printed and ignored so the rebuild still happens.
		if (!m_serviceType.equals(serviceType))
		{
			try
			{
				m_resolver.u();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			initResolver(GoIPManager.get().getApplicationContext(), serviceType);
		}

		m_resolver.s();

		if (m_listener != null)
			m_listener.scanStarted();
	}

	@Override
	public final void stopScan()
	{
		try
		{
			m_resolver.u();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (m_listener != null)
			m_listener.scanStopped();
	}
}
