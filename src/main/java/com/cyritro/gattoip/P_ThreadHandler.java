package com.cyritro.gattoip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs posted work, in due-time order, on one worker thread of its own.
 */
final class P_ThreadHandler implements P_BaseHandler
{
	private static final class Entry
	{
		final Runnable runnable;
		final long due;
		final long order;

		Entry(Runnable runnable, long due, long order)
		{
			this.runnable = runnable;
			this.due = due;
			this.order = order;
		}
	}

	private final List<Entry> m_queue = new ArrayList<>();
	private final Thread m_thread;
	private long m_order = 0;
	private boolean m_quit = false;

	P_ThreadHandler()
	{
		this("GoIP Thread");
	}

	P_ThreadHandler(String threadName)
	{
		m_thread = new Thread(this::loop, threadName);
		m_thread.setDaemon(true);
		m_thread.start();
	}

	private void loop()
	{
		while (true)
		{
			Entry next;
			synchronized (m_queue)
			{
				next = null;
				while (!m_quit)
				{
					next = earliest();
					final long now = System.currentTimeMillis();
					if (next != null && next.due <= now)
					{
						m_queue.remove(next);
						break;
					}
					try
					{
						m_queue.wait(next == null ? 0 : next.due - now);
					}
					catch (InterruptedException e)
					{
						return;
					}
					next = null;
				}
				if (m_quit)
					return;
			}
			try
			{
				next.runnable.run();
			}
			catch (RuntimeException e)
			{
				// A failing task must not end the thread that runs all later ones.
				e.printStackTrace();
			}
		}
	}

	private Entry earliest()
	{
		Entry first = null;
		for (Entry e : m_queue)
		{
			if (first == null || e.due < first.due || (e.due == first.due && e.order < first.order))
				first = e;
		}
		return first;
	}

	@Override
	public void post(Runnable runnable)
	{
		postDelayed(runnable, 0);
	}

	@Override
	public void postDelayed(Runnable runnable, long delay)
	{
		synchronized (m_queue)
		{
			m_queue.add(new Entry(runnable, System.currentTimeMillis() + Math.max(0, delay), m_order++));
			m_queue.notifyAll();
		}
	}

	@Override
	public void removeCallbacks(Runnable runnable)
	{
		synchronized (m_queue)
		{
			final Iterator<Entry> it = m_queue.iterator();
			while (it.hasNext())
			{
				if (it.next().runnable == runnable)
					it.remove();
			}
		}
	}

	@Override
	public Thread getThread()
	{
		return m_thread;
	}

	/**
	 * Drops all pending work and ends the thread.
	 */
	void quit()
	{
		synchronized (m_queue)
		{
			m_quit = true;
			m_queue.clear();
			m_queue.notifyAll();
		}
	}
}
