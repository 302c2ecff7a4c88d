/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: callback of the manager's state changes. */
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.State;

public interface ManagerStateListener
{
	final class StateEvent extends State.ChangeEvent<BleManagerState>
	{
		private final BleManager m_manager;

		StateEvent(BleManager manager, int oldStateBits, int newStateBits, int intentMask)
		{
			super(oldStateBits, newStateBits, intentMask);
			m_manager = manager;
		}

		public BleManager manager()
		{
			return m_manager;
		}

		@Override public String toString()
		{
			return "StateEvent{entered=" + com.cyritro.sweetblue.utils.Utils_String.toString(enterMask(), BleManagerState.values())
				+ ", exited=" + com.cyritro.sweetblue.utils.Utils_String.toString(exitMask(), BleManagerState.values()) + "}";
		}
	}

	void onEvent(StateEvent e);
}
