/*
 * Builds java.util.UUID values by splicing a short hexadecimal number into a fixed base UUID
 * string, and defines named service and characteristic constants built that way when the class
 * loads. Each string entry point strips an optional lowercase 0x prefix and rejects null, empty or
 * over-long input with INVALID. It then left-pads the digits with zeros and joins them with the
 * base before handing the text to UUID.fromString. fromString picks a path by length, so bare 4-
 * or 8-digit strings take the same route, and getInt reads the first eight hex digits back out.
 */
package com.cyritro.gattoip;

import java.util.UUID;

public final class GoIPUuids
{
	/**
	 * fromInt keeps this text from index 8 onward, which is the first dash and everything after
	 * it; fromShort also keeps its first four characters. Because it is a compile-time constant,
	 * it is already usable by the static initializers below.
	 */
	public static final String GOIP_BASE_UUID		= "00000000-0000-1000-8000-0026BB765291";

	/**
	 * Returned by fromShort and fromInt for rejected input. It is declared before the constants
	 * because static fields initialize in textual order, so an initializer below that took the
	 * early-out path would otherwise get null.
	 */
	public static final UUID INVALID = new UUID(0, 0);
	
	/**
	 * Worked example: "55" is padded to "00000055" and joined with the base from index 8, giving
	 * 00000055-0000-1000-8000-0026BB765291. Every constant below goes through this same
	 * fromInt(String) path.
	 */
	public static final UUID PAIRING_SERVICE = fromInt("55");
	public static final UUID ACCESSORY_SERVICE = fromInt("3E");
	public static final UUID FAN_SERVICE = fromInt("40");
	public static final UUID FAN_V2_SERVICE = fromInt("B7");
	public static final UUID GARAGE_DOOR_OPENER_SERVICE = fromInt("41");
	public static final UUID LIGHTBULB_SERVICE = fromInt("43");
	public static final UUID LOCK_MANAGEMENT_SERVICE = fromInt("44");
	public static final UUID LOCK_MECHANISM_SERVICE = fromInt("45");
	public static final UUID OUTLET_SERVICE = fromInt("47");
	public static final UUID SWITCH_SERVICE = fromInt("49");
	public static final UUID THERMOSTAT_SERVICE = fromInt("4A");
	public static final UUID AIR_QUALITY_SERVICE = fromInt("8D");
	public static final UUID SECURITY_SYSTEM_SERVICE = fromInt("7E");
	public static final UUID CARBON_MONOXIDE_SENSOR_SERVICE = fromInt("7F");
	public static final UUID CONTACT_SENSOR_SERVICE = fromInt("80");
	public static final UUID DOOR_SERVICE = fromInt("81");
	public static final UUID HUMIDITY_SENSOR_SERVICE = fromInt("82");
	public static final UUID LEAK_SENSOR_SERVICE = fromInt("83");
	public static final UUID LIGHT_SENSOR_SERVICE = fromInt("84");
	public static final UUID MOTION_SENSOR_SERVICE = fromInt("85");
	public static final UUID OCCUPANCY_SENSOR_SERVICE = fromInt("86");
	public static final UUID SMOKE_SENSOR_SERVICE = fromInt("87");
	public static final UUID STATEFUL_PROGRAMMABLE_SWITCH_SERVICE = fromInt("88");
	public static final UUID STATELESS_PROGRAMMABLE_SWITCH_SERVICE = fromInt("89");
	public static final UUID TEMPERATURE_SENSOR_SERVICE = fromInt("8A");
	public static final UUID WINDOW_SERVICE = fromInt("8B");
	public static final UUID WINDOW_COVERING_SERVICE = fromInt("8C");
	public static final UUID BATTERY_SERVICE = fromInt("96");
	public static final UUID CARBON_DIOXIDE_SENSOR_SERVICE = fromInt("97");

	public static final UUID ACTIVE = fromInt("B0");
	/**
	 * One-digit codes are padded in the same way, so "1" becomes "00000001" before the base is
	 * appended.
	 */
	public static final UUID ADMINISTRATOR_ONLY_ACCESS = fromInt("1");
	public static final UUID AUDIO_FEEDBACK = fromInt("5");
	public static final UUID BRIGHTNESS = fromInt("8");
	public static final UUID COOLING_THRESHOLD_TEMPERATURE = fromInt("D");
	public static final UUID CURRENT_DOOR_STATE = fromInt("E");
	public static final UUID CURRENT_HEATING_COOLING_STATE = fromInt("F");
	public static final UUID CURRENT_RELATIVE_HUMIDITY = fromInt("10");
	public static final UUID CURRENT_TEMPERATURE = fromInt("11");
	public static final UUID FIRMWARE_REVISION = fromInt("52");
	public static final UUID HARDWARE_REVISION = fromInt("53");
	public static final UUID HEATING_THRESHOLD_TEMPERATURE = fromInt("12");
	public static final UUID HUE = fromInt("13");
	public static final UUID IDENTIFY = fromInt("14");
	public static final UUID LOCK_CONTROL_POINT = fromInt("19");
	public static final UUID LOCK_CURRENT_STATE = fromInt("1D");
	public static final UUID LOCK_LAST_KNOWN_ACTION = fromInt("1C");
	public static final UUID LOCK_MANAGEMENT_AUTO_SECURITY_TIMEOUT = fromInt("1A");
	public static final UUID LOCK_TARGET_STATE = fromInt("1E");
	public static final UUID LOGS = fromInt("1F");
	public static final UUID MANUFACTURER = fromInt("20");
	public static final UUID MODEL = fromInt("21");
	public static final UUID MOTION_DETECTED = fromInt("22");
	public static final UUID NAME = fromInt("23");
	public static final UUID OBSTRUCTION_DETECTED = fromInt("24");
	public static final UUID ON = fromInt("25");
	public static final UUID OUTLET_IN_USE = fromInt("26");
	public static final UUID ROTATION_DIRECTION = fromInt("28");
	public static final UUID ROTATION_SPEED = fromInt("29");
	public static final UUID SATURATION = fromInt("2F");
	public static final UUID SERIAL_NUMBER = fromInt("30");
	public static final UUID SOFTWARE_REVISION = fromInt("54");
	public static final UUID TARGET_DOOR_STATE = fromInt("32");
	public static final UUID TARGET_HEATING_COOLING_STATE = fromInt("33");
	public static final UUID TARGET_RELATIVE_HUMIDITY = fromInt("34");
	public static final UUID TARGET_TEMPERATURE = fromInt("35");
	public static final UUID TEMPERATURE_DISPLAY_UNITS = fromInt("36");
	public static final UUID VERSION = fromInt("37");

	public static final UUID AIR_PARTICULATE_DENSITY = fromInt("64");
	public static final UUID AIR_PARTICULATE_SIZE = fromInt("65");
	public static final UUID SECURITY_SYSTEM_CURRENT_STATE = fromInt("66");
	public static final UUID SECURITY_SYSTEM_TARGET_STATE = fromInt("67");
	public static final UUID BATTERY_LEVEL = fromInt("68");
	public static final UUID CARBON_MONOXIDE_DETECTED = fromInt("69");
	public static final UUID CONTACT_SENSOR_STATE = fromInt("6A");
	public static final UUID CURRENT_AMBIENT_LIGHT_LEVEL = fromInt("6B");
	public static final UUID CURRENT_HORIZONTAL_TILT_ANGLE = fromInt("6C");
	public static final UUID CURRENT_POSITION = fromInt("6D");
	public static final UUID CURRENT_VERTICAL_TILT_ANGLE = fromInt("6E");
	public static final UUID HOLD_POSITION = fromInt("6F");
	public static final UUID LEAK_DETECTED = fromInt("70");
	public static final UUID OCCUPANCY_DETECTED = fromInt("71");
	public static final UUID POSITION_STATE = fromInt("72");
	public static final UUID PROGRAMMABLE_SWITCH_EVENT = fromInt("73");
	public static final UUID PROGRAMMABLE_SWITCH_OUTPUT_STATE = fromInt("74");
	public static final UUID STATUS_ACTIVE = fromInt("75");
	public static final UUID SMOKE_DETECTED = fromInt("76");
	public static final UUID STATUS_FAULT = fromInt("77");
	public static final UUID STATUS_JAMMED = fromInt("78");
	public static final UUID STATUS_LOW_BATTERY = fromInt("79");
	public static final UUID STATUS_TAMPERED = fromInt("7A");
	public static final UUID TARGET_HORIZONTAL_TILT_ANGLE = fromInt("7B");
	public static final UUID TARGET_POSITION = fromInt("7C");
	public static final UUID TARGET_VERTICAL_TILT_ANGLE = fromInt("7D");

	public static final UUID SECURITY_SYSTEM_ALARM_TYPE = fromInt("8E");
	public static final UUID CHARGING_STATE = fromInt("8F");
	public static final UUID CARBON_MONOXIDE_LEVEL = fromInt("90");
	public static final UUID CARBON_MONOXIDE_PEAK_LEVEL = fromInt("91");
	public static final UUID CARBON_DIOXIDE_DETECTED = fromInt("92");
	public static final UUID CARBON_DIOXIDE_LEVEL = fromInt("93");
	public static final UUID CARBON_DIOXIDE_PEAK_LEVEL = fromInt("94");
	public static final UUID AIR_QUALITY = fromInt("95");

	/**
	 * The class holds only static members, so no instances are made.
	 */
	private GoIPUuids()
	{
	}
	
	
	/**
	 * Only a lowercase "0x" followed by at least one more character counts as a prefix; "0X" and a
	 * bare "0x" are not treated as prefixes.
	 */
	private static boolean hasHexPrefix(String val_STRING)
	{
		if( val_STRING == null ) return false;
		
		return val_STRING.length() > 2 && val_STRING.charAt(0) == '0' && val_STRING.charAt(1) == 'x';
	}
	
	private static String chopOffHexPrefix(String val_STRING)
	{
		return hasHexPrefix(val_STRING) ? val_STRING.substring(2) : val_STRING;
	}
		
	/**
	 * True means reject: null, empty, or more digits than fit (4 for 16-bit, 8 for 32-bit).
	 * Callers run this after chopping the prefix, so "0x0000180A" is measured as 8 characters.
	 */
	private static boolean assignedNumber_earlyOut(String val_STRING, final int expectedLength)
	{
		return val_STRING == null || val_STRING.isEmpty() || val_STRING.length() > expectedLength;
	}
	
	/**
	 * Left-pads with zeros up to expectedLength, e.g. "3E" with 8 becomes "0000003E". Callers
	 * reject longer input first, so this never truncates.
	 */
	private static String padAssignedNumber(String val_STRING, final int expectedLength)
	{
		while( val_STRING.length() < expectedLength )
		{
			val_STRING = "0" + val_STRING;
		}
		
		return val_STRING;
	}
	
	/**
	 * A random version 4 UUID from the platform, not built on any base.
	 */
	public static UUID random()
	{
		return UUID.randomUUID();
	}
	
	/**
	 * The short cast keeps only the low 16 bits, so 0x1180A becomes 0x180A instead of being
	 * rejected.
	 */
	public static UUID fromShort(int val_16Bits, String baseUUID)
	{
		return fromShort((short) val_16Bits, baseUUID);
	}
	
	public static UUID fromShort(String val_16Bits, String baseUUID)
	{
		val_16Bits = chopOffHexPrefix(val_16Bits);
		
		if( assignedNumber_earlyOut(val_16Bits, 4) )  return INVALID;
		
		val_16Bits = padAssignedNumber(val_16Bits, 4);
		
		// The four padded digits replace characters 4 to 7 of the base. For example, "180A" on the
		// default base gives 0000180A-0000-1000-8000-0026BB765291.
		val_16Bits = baseUUID.substring(0, 4) + val_16Bits + baseUUID.substring(8, baseUUID.length());
		
		return fromString(val_16Bits);
	}
	
	/**
	 * The mask turns the sign-extended int back into the range 0 to 65535. For example, (short)-1
	 * yields "ffff" rather than "ffffffff", which has more than four digits and would come back
	 * INVALID.
	 */
	public static UUID fromShort(short val_16Bits, String baseUUID)
	{
		int val_32Bits = 0x0000FFFF & ((int)val_16Bits);

		return fromShort(Integer.toHexString(val_32Bits), baseUUID);
	}

	/**
	 * This overload and the two below it use GOIP_BASE_UUID as the base.
	 */
	public static UUID fromShort(short baseUUID)
	{
		return fromShort(baseUUID, GOIP_BASE_UUID);
	}
	
	public static UUID fromShort(int baseUUID)
	{
		return fromShort((short) baseUUID);
	}
	
	public static UUID fromShort(String baseUUID)
	{
		return fromShort(baseUUID, GOIP_BASE_UUID);
	}

	
	/**
	 * Integer.toHexString prints the bits as unsigned, so negative values still give at most eight
	 * digits (-1 gives "ffffffff"). This overload therefore never hits the length early-out.
	 */
	public static UUID fromInt(int val_32Bits, String baseUUID)
	{
		return fromInt(Integer.toHexString(val_32Bits), baseUUID);
	}
	
	public static UUID fromInt(String val_32Bits, String baseUUID)
	{
		val_32Bits = chopOffHexPrefix(val_32Bits);
		
		if( assignedNumber_earlyOut(val_32Bits, 8) )  return INVALID;
		
		val_32Bits = padAssignedNumber(val_32Bits, 8);
		
		// Unlike fromShort, the digits replace the whole first group. With a standard 36-character
		// base, the joined text is too long for the short and int branches of fromString, so it
		// falls through to UUID.fromString.
		val_32Bits = val_32Bits + baseUUID.substring(8, baseUUID.length());
		
		return fromString(val_32Bits);
	}
	
	public static UUID fromInt(int val_32Bits)
	{
		return fromInt(val_32Bits, GOIP_BASE_UUID);
	}
	
	public static UUID fromInt(String val_32Bits)
	{
		return fromInt(val_32Bits, GOIP_BASE_UUID);
	}
	
	
	public static UUID fromString(String val_STRING)
	{
		// The path is chosen by length only. Four digits (or 0x plus 4) go to fromShort and eight
		// (or 0x plus 8) go to fromInt, both on the default base. Anything else, including full
		// UUID text, goes to UUID.fromString, which throws IllegalArgumentException on malformed
		// text.
		if( val_STRING.length() == 4 || (val_STRING.length() == 6 && hasHexPrefix(val_STRING)) )
		{
			return fromShort(val_STRING);
		}
		else if( val_STRING.length() == 8 || (val_STRING.length() == 10 && hasHexPrefix(val_STRING)) )
		{
			return fromInt(val_STRING);
		}
		else
		{
			return UUID.fromString(val_STRING);
		}
	}
	
	/**
	 * Reads the first eight hex digits of the UUID text as an int, which undoes fromInt for values
	 * up to 0x7FFFFFFF; for example, getInt(fromInt("55")) returns 85. A leading group of 80000000
	 * or more is outside int range, and Integer.parseInt throws NumberFormatException.
	 */
	public static int getInt(UUID uuid)
	{
		return Integer.parseInt(uuid.toString().substring(0, 8), 16);
	}
}
