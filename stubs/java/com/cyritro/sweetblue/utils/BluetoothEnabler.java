/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: the flow that gets Bluetooth ready for the app. Over the simulated radio there is no permission or system dialog to show: it turns the manager's radio on when it is off and reports done. */
package com.cyritro.sweetblue.utils;

import android.app.Activity;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;

public final class BluetoothEnabler
{
	public interface BluetoothEnablerFilter
	{
		final class BluetoothEnablerEvent
		{
			private final Activity m_activity;
			private final boolean m_done;

			BluetoothEnablerEvent(Activity activity, boolean done)
			{
				m_activity = activity;
				m_done = done;
			}

			public Activity activity()	{ return m_activity; }
			public boolean isDone()		{ return m_done; }
		}

		final class Please
		{
			private final boolean m_stop;

			private Please(boolean stop)
			{
				m_stop = stop;
			}

			public static Please stop()
			{
				return new Please(true);
			}

			public static Please doNext()
			{
				return new Please(false);
			}

			public boolean isStop()
			{
				return m_stop;
			}
		}

		Please onEvent(BluetoothEnablerEvent e);
	}

	private BluetoothEnabler() {}

	public static BluetoothEnabler start(Activity activity, BluetoothEnablerFilter filter)
	{
		final BleManager manager = BleManager.get(activity);
		if (!manager.is(BleManagerState.ON))
		{
			final BluetoothEnablerFilter.Please please = filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(activity, false));
			if (please != null && please.isStop())
				return new BluetoothEnabler();
			manager.turnOn();
		}
		filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(activity, true));
		return new BluetoothEnabler();
	}
}
