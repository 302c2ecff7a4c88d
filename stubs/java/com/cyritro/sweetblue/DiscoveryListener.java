/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: callback of devices found or lost by a scan. */
package com.cyritro.sweetblue;

public interface DiscoveryListener
{
	enum LifeCycle
	{
		DISCOVERED, REDISCOVERED, UNDISCOVERED
	}

	final class DiscoveryEvent
	{
		private final BleDevice m_device;
		private final LifeCycle m_lifeCycle;

		DiscoveryEvent(BleDevice device, LifeCycle lifeCycle)
		{
			m_device = device;
			m_lifeCycle = lifeCycle;
		}

		public BleDevice device()		{ return m_device; }
		public LifeCycle lifeCycle()	{ return m_lifeCycle; }

		@Override public String toString()
		{
			return "DiscoveryEvent{" + m_device.getMacAddress() + ", " + m_lifeCycle + "}";
		}
	}

	void onEvent(DiscoveryEvent e);
}
