package com.cyritro.gattoip.util;

/**
 * String helpers for log output and addresses.
 */
public final class Utils_String
{
	private Utils_String() {}

	/**
	 * "Name{key1=value1, key2=value2}" from the class and alternating keys and values.
	 */
	public static String toString(final Class<?> type, final Object... keyValuePairs)
	{
		final StringBuilder builder = new StringBuilder(type.getSimpleName());
		builder.append("{");
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
		{
			if (i > 0)  builder.append(", ");
			builder.append(keyValuePairs[i]).append("=").append(keyValuePairs[i + 1]);
		}
		builder.append("}");
		return builder.toString();
	}

	/**
	 * "[A, B]" with every state of values whose bit is set in mask.
	 */
	public static String toString(final int mask, final State[] values)
	{
		final StringBuilder builder = new StringBuilder("[");
		boolean first = true;
		for (State state : values)
		{
			if (state.overlaps(mask))
			{
				if (!first)  builder.append(", ");
				first = false;
				builder.append(state);
			}
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * All parts written one after another.
	 */
	public static String concatString(final Object... parts)
	{
		final StringBuilder builder = new StringBuilder();
		for (Object part : parts)
		{
			builder.append(part);
		}
		return builder.toString();
	}

	/**
	 * "AA:BB:CC:DD:EE:FF" from the first six bytes.
	 */
	public static String bytesToMacAddress(final byte[] mac)
	{
		final StringBuilder builder = new StringBuilder(17);
		for (int i = 0; i < 6 && i < mac.length; i++)
		{
			if (i > 0)  builder.append(':');
			builder.append(String.format("%02X", mac[i]));
		}
		return builder.toString();
	}

	/**
	 * The address in upper case with ':' between the octets, each octet two digits.
	 */
	public static String normalizeMacAddress(final String mac)
	{
		if (mac == null)  return null;
		final String[] parts = mac.trim().split("[:-]");
		if (parts.length != 6)  return mac.trim().toUpperCase();
		final StringBuilder builder = new StringBuilder(17);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)  builder.append(':');
			builder.append(parts[i].length() == 1 ? "0" + parts[i] : parts[i]);
		}
		return builder.toString().toUpperCase();
	}
}
