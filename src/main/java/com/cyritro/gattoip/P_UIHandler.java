/*
 * Routes post, delayed post and cancel calls to one of two targets fixed at construction: a
 * Handler on the main looper when useMainLooper is false, otherwise a P_ThreadHandler.
 */
package com.cyritro.gattoip;

import android.os.Handler;
import android.os.Looper;

final class P_UIHandler implements P_BaseHandler
{
	private final Handler m_handler;
	private P_ThreadHandler m_thread;

	P_UIHandler(boolean useMainLooper)
	{
		if (!useMainLooper)
		{
			this.m_handler = new Handler(Looper.getMainLooper());
		}
		else
		{
			m_thread = new P_ThreadHandler();
			m_handler = null;
		}
	}


	@Override
	public Thread getThread()
	{
		// Exactly one of m_handler and m_thread is set, so a null m_handler means the thread
		// target is in use.
		if (m_handler != null)
		{
			return m_handler.getLooper().getThread();
		}
		return m_thread.getThread();
	}

	@Override
	public void post(Runnable runnable)
	{
		if (m_handler != null)
			m_handler.post(runnable);
		else
			m_thread.post(runnable);
	}

	@Override
	public void postDelayed(Runnable runnable, long delay)
	{
		if (m_handler != null)
			m_handler.postDelayed(runnable, delay);
		else
			m_thread.postDelayed(runnable, delay);
	}

	@Override
	public void removeCallbacks(Runnable runnable)
	{
		if (m_handler != null)
			m_handler.removeCallbacks(runnable);
		else
			m_thread.removeCallbacks(runnable);
	}
}
