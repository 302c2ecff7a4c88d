/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: callback of conditions in the Bluetooth stack that the app may want to act on. */
package com.cyritro.sweetblue;

public interface UhOhListener
{
	enum UhOh
	{
		CONNECTED_WITHOUT_EVER_CONNECTING,
		UNKNOWN_CONNECTION_ERROR,
		RANDOM_EXCEPTION
	}

	final class UhOhEvent
	{
		private final BleManager m_manager;
		private final UhOh m_uhOh;

		UhOhEvent(BleManager manager, UhOh uhOh)
		{
			m_manager = manager;
			m_uhOh = uhOh;
		}

		public BleManager manager()	{ return m_manager; }
		public UhOh uhOh()			{ return m_uhOh; }

		@Override public String toString()
		{
			return "UhOhEvent{" + m_uhOh + "}";
		}
	}

	void onEvent(UhOhEvent e);
}
