/*
 * Tracks a device's states as a bit mask of GoIPDeviceState bits. Outside a transaction, add and
 * remove change the committed mask directly. After startChange, they change a working copy until
 * complete dispatches the old and new masks to the device and commits the copy. add clears a
 * state's opposing states, while the _noOpposing variants do not. resetMask rebuilds a
 * disconnected mask that keeps the discovery, services-discovered and OTA flags.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.util.Utils_String;

import java.util.ArrayList;

final class P_GoIPDeviceStateManager
{
	private int m_stateMask;
	private int m_tmpMask;
	private boolean inTransaction = false;

	public P_GoIPDeviceStateManager()
	{
		resetMask();
	}

	public final P_GoIPDeviceStateManager add(GoIPDeviceState state)
	{
		if( inTransaction )
		{
			m_tmpMask |= state.bit();
		}
		else
		{
			m_stateMask |= state.bit();
		}

		// Opposing states are cleared after the bit is set, in whichever mask, working or
		// committed, received that bit.
		removeAll(state.opposingStates());

		return this;
	}

	public final P_GoIPDeviceStateManager addAll(GoIPDeviceState ... states)
	{
		if( states != null )
		{
			for( GoIPDeviceState state : states )
			{
				add(state);
			}
		}

		return this;
	}

	public final P_GoIPDeviceStateManager addAll_noOpposing(GoIPDeviceState ... states)
	{
		if( states != null )
		{
			for( GoIPDeviceState state : states )
			{
				add_noOpposing(state);
			}
		}

		return this;
	}

	public final P_GoIPDeviceStateManager add_noOpposing(GoIPDeviceState state)
	{
		if( inTransaction )
		{
			m_tmpMask |= state.bit();
		}
		else
		{
			m_stateMask |= state.bit();
		}

		return this;
	}

	/**
	 * Expects a preceding startChange, because m_tmpMask otherwise holds whatever a previous
	 * transaction or resetMaskTo left. The event is dispatched before committing, so the device
	 * still sees the old mask as m_stateMask.
	 */
	public final void complete(GoIPDevice device)
	{
		inTransaction = false;
		device.dispatchIntentionalStateEvent(m_stateMask, m_tmpMask);
		m_stateMask = m_tmpMask;
	}

	/**
	 * Returns the pending working mask, not a difference between the two masks.
	 */
	public final int getChangedMask()
	{
		return m_tmpMask;
	}

	public final int getMask()
	{
		return m_stateMask;
	}

	/**
	 * Lists every state whose bit overlaps the mask, in VALUES() order.
	 */
	public final GoIPDeviceState[] getStates(int mask)
	{
		final GoIPDeviceState[] values = GoIPDeviceState.VALUES();
		final ArrayList<GoIPDeviceState> list = new ArrayList<>();

		for( int i=0; i<values.length; i++)
		{
			final GoIPDeviceState state = values[i];

			if( state.overlaps(mask) )
			{
				list.add(state);
			}
		}

		return list.toArray(new GoIPDeviceState[list.size()]);
	}

	public final boolean is(GoIPDeviceState state)
	{
		return state.overlaps(m_stateMask);
	}

	public final boolean isAny(GoIPDeviceState... states)
	{
		if( states != null )
		{
			for (GoIPDeviceState state : states)
			{
				if( state.overlaps(m_stateMask) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Adds each state found in mask to the current mask, clearing their opposing states, as one
	 * transaction. It then dispatches the state event and returns the committed result.
	 */
	public final int merge(int mask, GoIPDevice device)
	{
		this.startChange();
		this.addAll(this.getStates(mask));
		this.complete(device);
		return this.getMask();
	}

	/**
	 * Sets bits directly in the committed mask, bypassing any open transaction and any
	 * opposing-state clearing.
	 */
	public final void or(P_GoIPDeviceStateManager state)
	{
		m_stateMask |= state.getMask();
	}

	public final P_GoIPDeviceStateManager remove(GoIPDeviceState state)
	{
		if( inTransaction )
		{
			m_tmpMask &= ~state.bit();
		}
		else
		{
			m_stateMask &= ~state.bit();
		}

		return this;
	}

	public final P_GoIPDeviceStateManager removeAll(GoIPDeviceState ... states)
	{
		if( states != null )
		{
			for( GoIPDeviceState state : states )
			{
				remove(state);
			}
		}

		return this;
	}

	/**
	 * The four flags are read before m_stateMask is overwritten. The result is DISCOVERED or
	 * UNDISCOVERED, plus DISCONNECTED, plus SERVICES_DISCOVERED, PERFORMING_OTA and APPLYING_OTA
	 * if they were set.
	 */
	public final int resetMask()
	{
		inTransaction = false;

		final boolean isConnected = is(GoIPDeviceState.SERVICES_DISCOVERED);
		final boolean isDiscovered = is(GoIPDeviceState.DISCOVERED);
		final boolean isPerformingOta = is(GoIPDeviceState.PERFORMING_OTA);
		final boolean isApplyingOta = is(GoIPDeviceState.APPLYING_OTA);

		if (isDiscovered)
		{
			m_stateMask = GoIPDeviceState.DISCOVERED.bit();
		}
		else
		{
			m_stateMask = GoIPDeviceState.UNDISCOVERED.bit();
		}

		m_stateMask = GoIPDeviceState.DISCONNECTED.or(m_stateMask);

		if( isConnected )
		{
			m_stateMask = GoIPDeviceState.SERVICES_DISCOVERED.or(m_stateMask);
		}
		if( isPerformingOta )
		{
			m_stateMask = GoIPDeviceState.PERFORMING_OTA.or(m_stateMask);
		}
		if( isApplyingOta )
		{
			m_stateMask = GoIPDeviceState.APPLYING_OTA.or(m_stateMask);
		}

		return m_stateMask;
	}

	/**
	 * Sets both masks, so a later getChangedMask returns newMask. The optional event reports
	 * newMask as both the old and the new mask.
	 */
	public final int resetMaskTo(GoIPDevice device, int newMask, boolean sendEvent)
	{
		inTransaction = false;
		m_tmpMask = newMask;
		m_stateMask = newMask;

		if( sendEvent )
		{
			device.dispatchIntentionalStateEvent(newMask, newMask);
		}

		return m_stateMask;
	}

	/**
	 * Like setMask, this cancels any open transaction and replaces the committed mask outright.
	 */
	public final void set(GoIPDeviceState state)
	{
		inTransaction = false;
		m_stateMask = state.bit();
	}

	public final void setMask(int mask)
	{
		inTransaction = false;
		m_stateMask = mask;
	}

	/**
	 * Seeds the working mask from the committed one, so edits within the transaction start from
	 * the current state.
	 */
	public final P_GoIPDeviceStateManager startChange()
	{
		inTransaction = true;
		m_tmpMask = m_stateMask;
		return this;
	}

	@Override
	public final String toString()
	{
		return Utils_String.toString(m_stateMask, GoIPDeviceState.VALUES());
	}
}
