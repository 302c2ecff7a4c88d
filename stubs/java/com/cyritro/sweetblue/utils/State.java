/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a state owning one bit of a state mask, and the event reporting a change of the mask. */
package com.cyritro.sweetblue.utils;

public interface State extends UsesCustomNull
{
	int bit();

	boolean overlaps(int mask);

	int ordinal();

	String name();

	default boolean didEnter(int oldStateBits, int newStateBits)
	{
		return !overlaps(oldStateBits) && overlaps(newStateBits);
	}

	default boolean didExit(int oldStateBits, int newStateBits)
	{
		return overlaps(oldStateBits) && !overlaps(newStateBits);
	}

	abstract class ChangeEvent<T extends State>
	{
		private final int m_oldStateBits;
		private final int m_newStateBits;
		private final int m_intentMask;

		protected ChangeEvent(int oldStateBits, int newStateBits, int intentMask)
		{
			m_oldStateBits = oldStateBits;
			m_newStateBits = newStateBits;
			m_intentMask = intentMask;
		}

		public int oldStateBits()
		{
			return m_oldStateBits;
		}

		public int newStateBits()
		{
			return m_newStateBits;
		}

		public int enterMask()
		{
			return m_newStateBits & ~m_oldStateBits & m_intentMask;
		}

		public int exitMask()
		{
			return m_oldStateBits & ~m_newStateBits & m_intentMask;
		}

		public boolean didEnter(T state)
		{
			return state.overlaps(enterMask());
		}

		public boolean didExit(T state)
		{
			return state.overlaps(exitMask());
		}

		@SafeVarargs
		public final boolean didEnterAny(T... states)
		{
			for (T state : states)
			{
				if (didEnter(state))
					return true;
			}
			return false;
		}

		@SafeVarargs
		public final boolean didExitAny(T... states)
		{
			for (T state : states)
			{
				if (didExit(state))
					return true;
			}
			return false;
		}
	}
}
