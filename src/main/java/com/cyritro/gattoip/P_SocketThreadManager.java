/*
 * Runs a process-wide singleton with two handler threads. The connect thread only executes posted
 * work. The update thread calls update(now) with one shared timestamp on each registered
 * SocketRunner every m_updateRate ms, 25 by default. Registration and removal are posted to the
 * update thread, so the runner set is touched only there and changes take effect between ticks.
 */
package com.cyritro.gattoip;

import java.util.HashSet;
import java.util.Set;

final class P_SocketThreadManager
{
	private long m_now;
	private int m_updateRate = 25;

	private final Set<SocketRunner> m_SocketRunners = new HashSet<>(0);

	private final P_ThreadHandler m_connectionThread = new P_ThreadHandler("Wifi Socket Connect Thread");
	private final P_ThreadHandler m_updateThread = new P_ThreadHandler("Wifi Socket Update Thread");

	private boolean m_running = true;

	/**
	 * The holder class delays creating the instance until the first get(), and the JVM's class
	 * initialization makes that creation happen once.
	 */
	private static final class ManagerHolder
	{
		private static final P_SocketThreadManager INSTANCE = new P_SocketThreadManager();
	}

	private P_SocketThreadManager()
	{
		m_updateThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_running)
				{

					m_now = System.currentTimeMillis();
					for (SocketRunner runner : m_SocketRunners)
					{
						runner.update(m_now);
					}
				}
				// The tick is re-posted even when m_running is false. m_updateRate is read each
				// time, so setUpdateRate applies from the next tick.
				m_updateThread.postDelayed(this, m_updateRate);
			}
		});
	}

	static P_SocketThreadManager get()
	{
		return ManagerHolder.INSTANCE;
	}

	public final void postToConnectThread(Runnable runnable)
	{
		m_connectionThread.post(runnable);
	}

	public final void postToUpdateThread(Runnable runnable)
	{
		m_updateThread.post(runnable);
	}

	public final void registerSocket(final SocketRunner socket)
	{
		m_updateThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_SocketRunners.add(socket);
			}
		});
	}

	public final void unregisterSocket(final SocketRunner socket)
	{
		m_updateThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_SocketRunners.remove(socket);
			}
		});
	}

	public final void removeConnectCallback(Runnable callback)
	{
		m_connectionThread.removeCallbacks(callback);
	}

	public final void setUpdateRate(long rate)
	{
		// Values above Integer.MAX_VALUE wrap on the cast to int.
		m_updateRate = (int) rate;
	}


	public final void shutdown()
	{
		m_running = false;
		m_connectionThread.quit();
		m_updateThread.quit();
	}

	/**
	 * update is called on the update thread with the same timestamp for every runner in one tick.
	 */
	interface SocketRunner
	{
		void update(long now);
	}
}
