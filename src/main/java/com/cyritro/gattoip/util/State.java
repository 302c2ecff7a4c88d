package com.cyritro.gattoip.util;

/**
 * A state that owns one bit of a state mask, with the event that reports a change of the mask.
 */
public interface State extends BitWiseEnum, UsesCustomNull
{
	/**
	 * Whether this state is set in newStateBits and was not in oldStateBits.
	 */
	boolean didEnter(int oldStateBits, int newStateBits);

	/**
	 * Whether this state was set in oldStateBits and is not in newStateBits.
	 */
	boolean didExit(int oldStateBits, int newStateBits);

	/**
	 * Which changes are reported. Masks are built as (old | new) &amp; intent.bits().
	 */
	enum ChangeIntent
	{
		/**
		 * Every change, whoever made it.
		 */
		INTENTIONAL(0xFFFFFFFF),

		/**
		 * No change.
		 */
		NULL(0x0);

		private final int m_bits;

		ChangeIntent(final int bits)
		{
			m_bits = bits;
		}

		public int bits()
		{
			return m_bits;
		}
	}

	/**
	 * A change from one state mask to another. Only the bits of intentMask are reported as entered
	 * or exited.
	 */
	abstract class ChangeEvent<T extends State> extends Event
	{
		private final int m_oldStateBits;
		private final int m_newStateBits;
		private final int m_intentMask;

		public ChangeEvent(final int oldStateBits, final int newStateBits, final int intentMask)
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

		public int intentMask()
		{
			return m_intentMask;
		}

		public int enterMask()
		{
			return m_newStateBits & ~m_oldStateBits & m_intentMask;
		}

		public int exitMask()
		{
			return m_oldStateBits & ~m_newStateBits & m_intentMask;
		}

		public boolean didEnter(final T state)
		{
			return state.overlaps(enterMask());
		}

		public boolean didExit(final T state)
		{
			return state.overlaps(exitMask());
		}

		@SafeVarargs
		public final boolean didEnterAny(final T... states)
		{
			for (T state : states)
			{
				if (didEnter(state))
				{
					return true;
				}
			}
			return false;
		}

		@SafeVarargs
		public final boolean didExitAny(final T... states)
		{
			for (T state : states)
			{
				if (didExit(state))
				{
					return true;
				}
			}
			return false;
		}
	}
}
