/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: UUID helpers over the Bluetooth base UUID. */
package com.cyritro.sweetblue.utils;

import java.util.UUID;

public final class Uuids
{
	public static final String BLUETOOTH_BASE_UUID = "00000000-0000-1000-8000-00805F9B34FB";

	private Uuids() {}

	/**
	 * "0xFF1D" or "FF1D" (up to 4 hex digits) is a 16-bit id and 8 hex digits a 32-bit id, both in
	 * the Bluetooth base UUID; anything else is read as a full UUID.
	 */
	public static UUID fromString(String value)
	{
		String hex = value.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() <= 8 && hex.matches("[0-9a-fA-F]+"))
			return fromInt(hex, BLUETOOTH_BASE_UUID);
		return UUID.fromString(hex);
	}

	/**
	 * The base UUID with its first 32 bits replaced by the given hex value.
	 */
	public static UUID fromInt(String hex, String baseUuid)
	{
		final long value = Long.parseLong(hex, 16);
		final UUID base = UUID.fromString(baseUuid);
		final long msb = (base.getMostSignificantBits() & 0x00000000FFFFFFFFL) | (value << 32);
		return new UUID(msb, base.getLeastSignificantBits());
	}

	public static UUID fromShort(short value)
	{
		return fromInt(Integer.toHexString(value & 0xFFFF), BLUETOOTH_BASE_UUID);
	}
}
