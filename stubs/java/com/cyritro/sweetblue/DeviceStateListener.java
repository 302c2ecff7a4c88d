/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: callback of a device's state changes. */
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.State;

public interface DeviceStateListener
{
	final class StateEvent extends State.ChangeEvent<BleDeviceState>
	{
		private final BleDevice m_device;

		StateEvent(BleDevice device, int oldStateBits, int newStateBits, int intentMask)
		{
			super(oldStateBits, newStateBits, intentMask);
			m_device = device;
		}

		public BleDevice device()
		{
			return m_device;
		}

		@Override public String toString()
		{
			return "StateEvent{" + m_device.getMacAddress() + ", entered=" + com.cyritro.sweetblue.utils.Utils_String.toString(enterMask(), BleDeviceState.VALUES())
				+ ", exited=" + com.cyritro.sweetblue.utils.Utils_String.toString(exitMask(), BleDeviceState.VALUES()) + "}";
		}
	}

	void onEvent(StateEvent e);
}
