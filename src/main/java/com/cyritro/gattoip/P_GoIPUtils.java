/*
 * Gathers static helpers used across the package that share no state. They pass calls through to
 * GoIPCharacteristic, map Java value types to GoIPPacket value-type codes and convert boxed values
 * back with a fallback. They also combine state bits, find the MAC address for an IP in the kernel
 * ARP table, and convert between bytes and hex strings, pairing ids, UTF-8 and UUIDs. The only
 * field is hexArray, the shared lookup table for the hex encoders.
 */
package com.cyritro.gattoip;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.util.BitWiseEnum;
import com.cyritro.gattoip.util.State;
import com.cyritro.gattoip.util.Utils_String;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 *   Class containing a collection of miscellaneous static methods used a lot around the framework.
 */
final public class P_GoIPUtils
{
	public static void completePendingWrite(GoIPCharacteristic characteristic)
	{
		characteristic.completePendingWrite();
	}

	public static void setPendingWriteValue(GoIPCharacteristic characteristic, Object value)
	{
		characteristic.setPendingWriteValue(value);
	}

	public static void updateCharacteristicValue(GoIPCharacteristic characteristic, Object value)
	{
		characteristic.setValue(value);
	}

	/**
	 * Compares only the service names, so two services that differ in host or port still count as
	 * equal; s1 must not be null.
	 */
	public static boolean equals(NsdServiceInfo s1, NsdServiceInfo s2)
	{
		return s1.getServiceName().equals(s2.getServiceName());
	}

	/**
	 * The checks run in order, and anything that is not one of these boxed types or a byte array
	 * falls through to the string code, including null, String and Character.
	 */
	public static byte getValueType(Object value)
	{
		if(value instanceof Long)
		{
			return GoIPPacket.VALUE_TYPE_INT64;
		}
		else if(value instanceof Integer)
		{
			return GoIPPacket.VALUE_TYPE_INT32;
		}
		else if(value instanceof Short)
		{
			return GoIPPacket.VALUE_TYPE_INT16;
		}
		else if(value instanceof Byte)
		{
			return GoIPPacket.VALUE_TYPE_INT8;
		}
		else if(value instanceof Double)
		{
			return GoIPPacket.VALUE_TYPE_DOUBLE;
		}
		else if(value instanceof Float)
		{
			return GoIPPacket.VALUE_TYPE_FLOAT;
		}
		else if(value instanceof Boolean)
		{
			return GoIPPacket.VALUE_TYPE_BOOL;
		}
		else if(value instanceof byte[])
		{
			return GoIPPacket.VALUE_TYPE_BLOB;
		}
		else
		{
			return GoIPPacket.VALUE_TYPE_STRING;
		}
	}

	/**
	 * Any Number is converted with Number's own widening or narrowing; anything else, including
	 * null, yields def. The same holds for the int, short, byte, double and float variants, e.g.
	 * objectToByte(300, def) gives 44 because only the low 8 bits of 0x12C are kept.
	 */
	public static long objectToLong(Object value, long def)
	{
		if(value instanceof Number)
		{
			return ((Number)value).longValue();
		}
		else
		{
			return def;
		}
	}

	public static int objectToInt(Object value, int def)
	{
		if(value instanceof Number)
		{
			return ((Number)value).intValue();
		}
		else
		{
			return def;
		}
	}

	public static short objectToShort(Object value, short def)
	{
		if(value instanceof Number)
		{
			return ((Number)value).shortValue();
		}
		else
		{
			return def;
		}
	}

	public static byte objectToByte(Object value, byte def)
	{
		if(value instanceof Number)
		{
			return ((Number)value).byteValue();
		}
		else
		{
			return def;
		}
	}

	public static double objectToDouble(Object value, double def)
	{
		if(value instanceof Number)
		{
			return ((Number)value).doubleValue();
		}
		else
		{
			return def;
		}
	}

	public static float objectToFloat(Object value, float def)
	{
		if(value instanceof Number)
		{
			return ((Number)value).floatValue();
		}
		else
		{
			return def;
		}
	}

	/**
	 * Numbers are truncated to int before the zero test, so 0.5 gives false, and a long of
	 * 4294967296 also gives false because its low 32 bits are zero.
	 */
	public static boolean objectToBoolen(Object value, boolean def)
	{
		if(value instanceof Boolean)
		{
			return (Boolean)value;
		}
		else if(value instanceof Number)
		{
			int number = ((Number)value).intValue();
			
			return number != 0;
		}
		else
		{
			return def;
		}
	}

	/**
	 * ORs the bit of each state, so an empty array gives 0 and repeated states have no extra
	 * effect.
	 */
	public static int stateToBits(BitWiseEnum[] states)
	{
		int bits = 0;
		
		for(int i = 0; i < states.length; i++)
		{
			bits |= states[i].bit();
		}
		
		return bits;
	}
	
	/**
	 *   Grabs the MAC address from the ARP cache of the specified IP address.
	 */
	public static String getMacFromArpCache(String ip)
	{
		if(isEmpty(ip)) return "";

		BufferedReader br = null;
		
		try 
		{
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			
			while (true) 
			{
				String line = br.readLine(); if( line == null )  break;

				Log.e("", line);

				String[] splitted = line.split(" +");
				String split0 = splitted[0];

				if( splitted != null && splitted.length >= 4 && ip.equals(split0))
				{
					String possibleMac = splitted[3];
					
					if (possibleMac.matches("..:..:..:..:..:.."))
					{
						return Utils_String.normalizeMacAddress(possibleMac);
					}

					return "";
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, including the early returns inside the loop, so the file is
			// always closed once it was opened.
			if (br != null)
			{
				try 
				{
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return "";
	}
	
	public static boolean isNougat()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static String bytesToPairingId(byte[] id)
	{
		// Needs at least six bytes and ignores any beyond the sixth. %02X prints a negative byte
		// as its unsigned value, e.g. {0x0A, -1, ...} starts "0A:FF:".
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", id[0], id[1], id[2], id[3], id[4], id[5]);
	}

	public static byte[] pairingIdToBytes(String id)
	{
		// Inverse of bytesToPairingId: the colons are removed and the remaining hex pairs are
		// parsed, e.g. "0A:FF:00:00:00:01" gives six bytes.
		return fromHexString(id.replace(":", ""));
	}

	public static byte[] getUtf8Bytes(String utf8String)
	{
		// Falls back to an empty array if the encoding is reported as unsupported.
		byte[] bytes = new byte[0];
		try { bytes = utf8String.getBytes("utf-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

		return bytes;
	}

	public static boolean isEmpty(String utf8String)
	{
		return utf8String == null || utf8String.isEmpty();
	}

	public static boolean isEmpty(byte[] data)
	{
		return data == null || data.length == 0;
	}

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		int v;

		for( int j = 0; j < bytes.length; j++ )
		{
			// Masking with 0xFF stops negative bytes from sign-extending; the high nibble then
			// picks the first digit and the low nibble the second, e.g. -91 (0xA5) becomes "A5".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

	public static byte[] fromHexString(String hexString)
	{
		int len = hexString.length();
		// Expects an even number of hex digits; each pair becomes one byte, e.g. "1F80" gives
		// {0x1F, 0x80}.
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i+1), 16));
		}

		return data;
	}

	public static String toHexString_debug(byte [] bytes)
	{
		StringBuilder builder = new StringBuilder();

		int i = 0;
		for(byte b : bytes) {
			builder.append(String.format("%02x", b & 0xFF));
			// Inserts a space after every fourth byte, e.g. five bytes of 1 to 5 give "<01020304
			// 05>".
			if( (++i % 4) == 0 )
			{
				builder.append(" ");
			}
		}

		return "<" + builder + ">";
	}

	public static String toLogString(byte[] data)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<");
		for(int i = 0; i < data.length; i++)
		{
			int v = data[i] & 0xFF;
			sb.append(hexArray[v >>> 4]);
			sb.append(hexArray[v & 0x0F]);

			// Separates bytes but adds none after the last, e.g. {0x01, 0xFF} gives "<01, FF>".
			if( i < data.length-1 )
			{
				sb.append(", ");
			}
		}
		sb.append(">");

		return sb.toString();
	}

	public static UUID fromBytes(byte[] in)
	{
		// The first 8 bytes hold the least significant bits, the last 8 the most significant ones.
		byte[] lsb = Arrays.copyOfRange(in, 0, 8);
		byte[] msb = Arrays.copyOfRange(in, 8, 16);
		// Each half is reversed before conversion, so MathUtils.toLong reads it in the opposite
		// byte order to the input; bytes past the sixteenth are ignored.
		MathUtils.reverse(lsb);
		MathUtils.reverse(msb);
		long leastSignificantBits = MathUtils.toLong(lsb);
		long mostSignificantBits = MathUtils.toLong(msb);

		return new UUID(mostSignificantBits, leastSignificantBits);
	}

	/**
	 * Lists, in the order of allValues, each state whose overlaps(mask) is true, separated by
	 * commas in brackets; a mask matching none gives "[]".
	 */
	public static String toString(int mask, State[] allValues)
	{
		StringBuilder m_cachedBuilder = new StringBuilder();

		m_cachedBuilder.append("[");

		boolean first = true;
		for(int i = 0; i < allValues.length; i++)
		{
			if( allValues[i].overlaps(mask) )
			{
				if( !first )  m_cachedBuilder.append(", ");

				first = false;

				m_cachedBuilder.append(allValues[i]);
			}
		}

		m_cachedBuilder.append("]");

		return m_cachedBuilder.toString();
	}

	/**
	 * Appends each argument's string form, so a null element appears as "null"; a null or empty
	 * argument list gives "".
	 */
	public static String string(Object ... object)
	{
		if( object == null || object.length == 0 )  return "";

		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < object.length; i++)
		{
			builder.append(object[i]);
		}

		return builder.toString();
	}
}
