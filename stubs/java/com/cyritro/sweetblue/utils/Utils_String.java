/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: string helpers. */
package com.cyritro.sweetblue.utils;

public final class Utils_String
{
	private Utils_String() {}

	/**
	 * All parts written one after another.
	 */
	public static String makeString(Object... parts)
	{
		final StringBuilder builder = new StringBuilder();
		for (Object part : parts)
		{
			builder.append(part);
		}
		return builder.toString();
	}

	/**
	 * "[A, B]" with every state whose bit is set in mask.
	 */
	public static String toString(int mask, State[] values)
	{
		final StringBuilder builder = new StringBuilder("[");
		for (State state : values)
		{
			if (state.overlaps(mask))
			{
				if (builder.length() > 1)  builder.append(", ");
				builder.append(state);
			}
		}
		return builder.append("]").toString();
	}
}
