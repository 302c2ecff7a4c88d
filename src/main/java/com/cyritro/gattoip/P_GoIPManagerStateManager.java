/*
 * Tracks the manager's state as a bit mask of GoIPManagerState bits, with an optional transaction.
 * After startChange, add and remove edit a pending copy; complete then reports the old and pending
 * masks to the manager and adopts the pending one. Outside a transaction, add and remove edit the
 * live mask directly and no event is sent.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.util.Utils_String;

final class P_GoIPManagerStateManager
{
	private final GoIPManager mManager;
	
	private int m_stateMask;
	private int m_tmpMask;
	private boolean inTransaction = false;
	
	public P_GoIPManagerStateManager(GoIPManager mngr)
	{
		mManager = mngr;
	}
	
	public final P_GoIPManagerStateManager add(GoIPManagerState state)
	{
		if( inTransaction )
			m_tmpMask |= state.bit();
		else
			m_stateMask |= state.bit();
		
		// Adding a state also clears its opposing states, in whichever mask the add went to.
		removeAll(state.opposingStates());
		
		return this;
	}
	
	public final P_GoIPManagerStateManager addAll(GoIPManagerState ... states)
	{
		if (states != null)
		{
			for (GoIPManagerState category : states)
				add(category);
		}
		return this;
	}
	
	/**
	 * Must follow startChange, since the pending mask is refreshed from the live mask only there.
	 */
	public final void complete()
	{
		inTransaction = false;
		
		this.mManager.dispatchIntentionalMgrStateEvent(m_stateMask, m_tmpMask);
		
		m_stateMask = m_tmpMask;
		
	}
	
	/**
	 * Returns the pending mask of the current or most recent transaction, which is a full mask and
	 * not a difference.
	 */
	public final int getChangedMask() {
		return m_tmpMask;
	}
	
	public final int getMask()
	{
		return m_stateMask;
	}
	
	public final boolean is(final GoIPManagerState state)
	{
		return state.overlaps(m_stateMask);
	}
	
	public final boolean isAll(GoIPManagerState ... states)
	{
		if( states != null )
		{
			for (GoIPManagerState state : states) {
				if (!state.overlaps(m_stateMask)) {
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final boolean isAny(GoIPManagerState ... states)
	{
		if( states != null )
		{
			for (GoIPManagerState state : states) {
				if (state.overlaps(m_stateMask)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final P_GoIPManagerStateManager remove(final GoIPManagerState category)
	{
		if( inTransaction )
			m_tmpMask &= ~category.bit();
		else
			m_stateMask &= ~category.bit();
		
		return this;
	}
	
	public final P_GoIPManagerStateManager removeAll(GoIPManagerState ... category)
	{
		if (category != null)
		{
			for (GoIPManagerState state : category)
				remove(state);
		}

		return this;
	}
	
	/**
	 * Replaces the whole live mask with a single bit and ends any open transaction without
	 * committing or dispatching it; setMask does the same with a full mask.
	 */
	public final void set(final GoIPManagerState category)
	{
		inTransaction = false;
		
		m_stateMask = category.bit();
	}
	
	public final void setMask(int mask)
	{
		inTransaction = false;
		
		m_stateMask = mask;
	}
	
	public final P_GoIPManagerStateManager startChange()
	{
		inTransaction = true;
		
		m_tmpMask = this.m_stateMask;
		
		return this;
	}
	
	@Override()
	public final String toString()
	{
		return Utils_String.toString(m_stateMask, GoIPManagerState.VALUES());
	}
}
