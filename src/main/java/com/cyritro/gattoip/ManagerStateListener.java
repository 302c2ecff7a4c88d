/*
 * Listener type for manager state changes. Each event carries the manager and the entered, exited
 * and current state bit masks held by State.ChangeEvent. The constructor is package-private, so
 * only code in this package creates events, and toString labels each mask against
 * GoIPManagerState.VALUES().
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.util.GoIPListener;
import com.cyritro.gattoip.util.State;
import com.cyritro.gattoip.util.Utils_String;

public interface ManagerStateListener extends GoIPListener<ManagerStateListener.StateEvent>
{
	static final class StateEvent extends State.ChangeEvent<GoIPManagerState>
	{
		private final GoIPManager manager;

		StateEvent(GoIPManager manager, int enterMask, int exitMask, int newStateBits)
		{
			super(enterMask, exitMask, newStateBits);
			this.manager = manager;
		}

		public final GoIPManager manager() { return manager; }

		@Override public String toString()
		{
			return Utils_String.toString
			(
				StateEvent.class,
				"entered", Utils_String.toString(enterMask(), GoIPManagerState.VALUES()),
				"exited", Utils_String.toString(exitMask(), GoIPManagerState.VALUES()),
				"current", Utils_String.toString(newStateBits(), GoIPManagerState.VALUES())
			);
		}
	}
}
