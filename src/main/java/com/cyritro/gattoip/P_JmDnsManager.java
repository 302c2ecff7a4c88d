/*
 * Runs mDNS service discovery through JmDNS on a private handler thread and forwards found, lost
 * and resolved services to a ScanServiceListener as P_ServiceInfo objects. The constructor calls
 * init, which builds a JmDNS instance bound to the device's Wi-Fi IPv4 address and then sets
 * m_ready. Until m_ready is set, startScan and requestServiceInfo re-post themselves every 25 ms.
 * startScan_private takes a multicast lock and registers JmServiceListener. stopScan clears
 * m_ready and closes JmDNS, and a later startScan runs init again if JmDNS is gone and no init is
 * pending.
 */
package com.cyritro.gattoip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.common.primitives.Ints;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.Collection;

public class P_JmDnsManager  implements P_GoIPDiscoveryManager.IDiscoveryManager
{
	/**
	 * Upper bound of 10,000 ms on how long a pending startScan keeps polling for m_ready before it
	 * logs and gives up.
	 */
	private static final long kScanStartTimeoutInterval = (long) 10 * 1000;
	/**
	 * Static, so a lock acquired by one instance is released by whichever instance next scans,
	 * stops or shuts down.
	 */
	private static WifiManager.MulticastLock mLock;

	private String mServiceType;
	private boolean m_ready = false;
	/**
	 * True while an init job is queued or running, so startScan's retry loop does not queue a
	 * second init.
	 */
	private boolean m_startedInit = false;
	private final JmDelegate m_delegate = new JmDelegate();
	private JmDNS mJmDns;
	private final P_GoIPDiscoveryManager.ScanServiceListener scanListener;
	private final P_JmDnsManager.JmServiceListener mServiceListener;
	private final WifiManager mWifiMgr;
	private final P_ThreadHandler mHandler;

	@SuppressLint("WifiManagerPotentialLeak")
	P_JmDnsManager(Context context, P_GoIPDiscoveryManager.ScanServiceListener listener)
	{
		mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		scanListener = listener;
		mServiceListener = new JmServiceListener();
		mHandler = new P_ThreadHandler("JmDns Thread");

		// Start up the JmDNS manager right away by default
		init();
	}

	/**
	 * The flag is set before posting so that a startScan retry that runs while this job is still
	 * queued sees an init as pending.
	 */
	private void init()
	{
		m_startedInit = true;
		mHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				try
				{
					int wifiIpAddress = mWifiMgr.getConnectionInfo().getIpAddress();
					if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
					{
						wifiIpAddress = Integer.reverseBytes(wifiIpAddress);
					}
					byte[] addressBytes = Ints.toByteArray(wifiIpAddress);
					InetAddress jmdnsAddress = InetAddress.getByAddress(addressBytes);
					// The address is turned into a host name and looked up again, and its toString
					// form ("hostname/address") becomes the JmDNS instance name.
					InetAddress ip = InetAddress.getByName(jmdnsAddress.getHostName());
					String jmdnsName = ip.toString();
					mJmDns = JmDNS.create(jmdnsAddress, jmdnsName);
					mJmDns.setDelegate(m_delegate);
					m_ready = true;
					m_startedInit = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					m_startedInit = false;
				}
			}
		});
	}

	@Override public final boolean autoResolves()
	{
		return false;
	}

	/**
	 * Closes JmDNS and releases the lock only when m_ready is set, and exceptions from close are
	 * dropped. shutdownThread additionally quits the handler thread.
	 */
	@Override public final void shutdown(boolean shutdownThread)
	{
		if (m_ready)
		{
			if (mLock != null && mLock.isHeld())
			{
				mLock.release();
			}
			try
			{
				mJmDns.close();
				mJmDns = null;
				m_ready = false;
			}
			catch (Exception e)
			{
			}
		}
		if (shutdownThread)
		{
			if (mHandler != null)
				mHandler.quit();
		}
	}

	@Override public final void requestServiceInfo(P_ServiceInfo info)
	{
		if (m_ready)
		{
			// When JmDNS has already been closed, the service is only logged and is not resolved.
			if (mJmDns == null)
			{
				GoIPManager.get().getLogger().w("JmDnsManager", "Found a service after scan has stopped. Ignoring service (restart the scan to find it again and resolve.");
			}
			else
			{
				resolveService(info);
			}
		}
		else
		{
			// While not ready, this polls every 25 ms with no time limit until init sets m_ready,
			// and then resolves.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public final void run()
				{
					if (m_ready)
					{
						resolveService(info);
					}
					else
					{
						// Try again in 25 milliseconds
						mHandler.postDelayed(this, 25);
					}
				}
			}, 25);
		}
	}

	@Override public final void startScan(final String type)
	{
		// JmDNS takes a fully qualified type, so "_hap._tcp" becomes "_hap._tcp.local.".
		// startScan_private reads this field later, so the last call's type wins.
		mServiceType = type + ".local.";
		if (m_ready)
		{
			startScan_private();
		}
		else
		{
			mHandler.postDelayed(new Runnable()
			{
				// The deadline is fixed when the runnable is created, so a start requested at time
				// t gives up after t + 10 s.
				private long mTimeout = System.currentTimeMillis() + kScanStartTimeoutInterval;

				@Override
				public final void run()
				{
					if (mJmDns == null && m_startedInit == false)
					{
						// JmDNS has been shut down and isn't starting; bring it back up again
						init();
					}
					if (m_ready)
					{
						startScan_private();
					}
					else if (System.currentTimeMillis() > mTimeout)
					{
						GoIPManager.get().getLogger().d("JmDnsManager", "Failed to start JmDnsManager scan within " + kScanStartTimeoutInterval + "ms.");
					}
					else
					{
						// Try again in 25 milliseconds
						mHandler.postDelayed(this, 25);
					}
				}
			}, 25);
		}
	}

	/**
	 * m_ready is cleared at once, so new scan and resolve requests fall into their polling paths.
	 * The lock release and close run on the handler after any work already posted.
	 */
	@Override public final void stopScan()
	{
		m_ready = false;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mLock != null && mLock.isHeld())
				{
					mLock.release();
				}
				if (mJmDns != null)
				{
					try
					{
						mJmDns.close();
						// Nulling the field lets the next startScan retry see that JmDNS is gone
						// and call init.
						mJmDns = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (scanListener != null)
						{
							scanListener.onStopScanFailed(e.getMessage());
						}
					}
				}
			}
		});
	}

	/**
	 * The request runs on the handler thread and results arrive through
	 * JmServiceListener.serviceResolved. Any exception, including one from a null mJmDns, is
	 * reported as a resolve failure for this info.
	 */
	private void resolveService(final P_ServiceInfo info)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mJmDns.requestServiceInfo(info.getServiceType(), info.getName());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (scanListener != null)
					{
						scanListener.onServiceResolveFailed(info);
					}
				}
			}
		});
	}

	private void startScan_private()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Any lock left from an earlier scan is released before a new one is created,
					// so each start leaves a single freshly acquired lock.
					if (mLock != null && mLock.isHeld())
					{
						mLock.release();
					}
					// Android filters Wi-Fi multicast unless a multicast lock is held, and mDNS
					// relies on multicast packets.
					mLock = mWifiMgr.createMulticastLock("GoIpDnsLock");
					mLock.setReferenceCounted(true);
					mLock.acquire();
					mJmDns.addServiceListener(mServiceType, mServiceListener);
					if (scanListener != null)
					{
						scanListener.scanStarted();
					}
				}
				catch (Exception e)
				{
					if (scanListener != null)
					{
						scanListener.onStartScanFailed(e.getMessage());
					}
				}
			}
		});
	}

	private final class JmDelegate implements JmDNS.Delegate
	{
		@Override
		public final void cannotRecoverFromIOError(JmDNS jmDns, Collection<javax.jmdns.ServiceInfo> services)
		{
			// JmDNS can't recover from this IO error, so report every affected service as failed
			if (scanListener != null && services.size() > 0)
			{
				for (javax.jmdns.ServiceInfo service : services)
				{
					scanListener.onServiceResolveFailed(new P_ServiceInfo(service));
				}
			}
		}
	}

	/**
	 * Adapts JmDNS events into P_ServiceInfo callbacks on scanListener.
	 */
	private final class JmServiceListener implements ServiceListener
	{
		@Override
		public final void serviceAdded(ServiceEvent event)
		{
			if (scanListener != null)
			{
				scanListener.onServiceAdded(new P_ServiceInfo(event.getInfo()));
			}
		}

		@Override
		public final void serviceRemoved(final ServiceEvent event)
		{
			if (scanListener != null)
			{
				scanListener.onServiceRemoved(new P_ServiceInfo(event.getInfo()));
			}
		}

		@Override
		public final void serviceResolved(final ServiceEvent event)
		{
			// Resolve events without an address are dropped, so onServiceResolved only receives
			// services that have an InetAddress.
			if (event.getInfo().getInetAddress() != null)
			{
				if (scanListener != null)
				{
					scanListener.onServiceResolved(new P_ServiceInfo(event.getInfo()));
				}
			}
		}
	}
}
