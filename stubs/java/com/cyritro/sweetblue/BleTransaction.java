/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a series of operations run on a device, e.g. the init run after connecting; it ends once, by succeed() or fail(). */
package com.cyritro.sweetblue;

public abstract class BleTransaction
{
	public enum EndReason
	{
		SUCCEEDED, CANCELLED, FAILED
	}

	interface EndListener
	{
		void onEnd(BleTransaction txn, EndReason reason);
	}

	private BleDevice m_device = BleDevice.NULL;
	private EndListener m_endListener;
	private boolean m_running;

	protected abstract void start();

	protected void onEnd(EndReason reason)
	{
	}

	public BleDevice getDevice()
	{
		return m_device;
	}

	public boolean isRunning()
	{
		return m_running;
	}

	void start_internal(BleDevice device, EndListener endListener)
	{
		m_device = device;
		m_endListener = endListener;
		m_running = true;
		start();
	}

	public final boolean succeed()
	{
		return end(EndReason.SUCCEEDED);
	}

	public final void fail()
	{
		end(EndReason.FAILED);
	}

	final void cancel()
	{
		end(EndReason.CANCELLED);
	}

	private boolean end(EndReason reason)
	{
		synchronized (this)
		{
			if (!m_running)
				return false;
			m_running = false;
		}
		onEnd(reason);
		if (m_endListener != null)
			m_endListener.onEnd(this, reason);
		return true;
	}

	public abstract static class Init extends BleTransaction
	{
	}

	public abstract static class Auth extends BleTransaction
	{
	}
}
