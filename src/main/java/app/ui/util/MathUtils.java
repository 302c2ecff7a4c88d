/*
 * Static helpers for linear range mapping, clamping, decimal rounding, sorting map keys by value,
 * big-endian byte conversion, hex encoding and byte array copying; several methods are aliases
 * that directly call another one.
 */
package app.ui.util;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MathUtils {

    /**
     * Maps current linearly from one range to another and rounds to the nearest int. Example: (5,
     * 0, 10, 0, 100) gives 50, and (2.5, 0, 10, 0, 3) gives round(0.75) = 1. Input outside the
     * source range is not clamped, so it maps outside the target range.
     */
    public static int scaleToInt(double current, double currentMin, double currentMax, double desiredMin, double desiredMax) {
        int scaled = (int)Math.round(((current - currentMin) * (desiredMax - desiredMin) / (currentMax - currentMin)) + desiredMin);
        return scaled;
    }
    /**
     * Same mapping without rounding; narrowing to float can lose precision for large values.
     */
    public static float scaleToFloat(double current, double currentMin, double currentMax, double desiredMin, double desiredMax) {
        float scaled = (float)(((current - currentMin) * (desiredMax - desiredMin) / (currentMax - currentMin)) + desiredMin);
        return scaled;
    }

    /**
     * When min is greater than max, the result is always min; for example, clamp(5, 10, 0) gives
     * 10.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * For doubles, Math.max and Math.min pass a NaN value through, so clamp(NaN, a, b) is NaN.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. round(2.345, 2) gives 2.35.
     */
    public static double round(double value, int places) {
        // Going through Double.toString rounds the decimal digits shown for the double rather than
        // its exact binary value, which for a value like 2.345 can fall just below the halfway
        // point.
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static float round(float value, int places) {
        // Same approach through Float.toString; the result is narrowed back to float, so it can
        // print with more digits than places.
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    public static float roundToDecimals(float value, int places) {
        // roundToDecimals and roundToPlaces both call round(float, int) unchanged.
        return round(value, places);
    }

    public static float roundToPlaces(float value, int places) {
        return round(value, places);
    }

    /**
     * Linear remap with no clamping, as scaleToFloat but in double precision.
     */
    public static double mapRange(double value, double inMin, double inMax, double outMin, double outMax) {
        // Example: mapRange(15, 10, 20, 0, 1) gives 0.5; swapping outMin and outMax reverses the
        // direction.
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    public static double toMeters(double miles) {
        // Uses 1609.344 metres per international mile.
        return miles * 1609.344;
    }

    /**
     * Keys ordered by ascending value.
     */
    public static <K, V extends Comparable<? super V>> List<K> sortKeysByValue(Map<K, V> map) {
        // The sort is stable, so keys with equal values keep the map's iteration order. A null
        // value throws NullPointerException in compareTo, and an empty map gives an empty list.
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, (a, b) -> a.getValue().compareTo(b.getValue()));
        List<K> keys = new ArrayList<>(entries.size());
        for (Map.Entry<K, V> entry : entries) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    public static <K, V extends Comparable<? super V>> List<K> sortedKeysByValue(Map<K, V> map) {
        return sortKeysByValue(map);
    }

    public static void logError(Throwable error, Throwable cause, List<String> data) {
        // Logs under the tag MathUtils with the data list as the message, attaching cause when it
        // is given and error otherwise.
        Log.e("MathUtils", String.valueOf(data), cause != null ? cause : error);
    }

    // Byte helpers: multi-byte values are big-endian (most significant byte first).

    public static byte[] intToBytes(int value) {
        // Example: 0x01020304 gives {1, 2, 3, 4}; each cast keeps only the low eight bits of its
        // shift.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static byte[] shortToBytes(short value) {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    public static byte[] longToBytes(long value) {
        // Fills from index 7 down, taking the low byte each time, so the last byte is the least
        // significant.
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static int bytesToInt(byte[] bytes) {
        // toLong reads up to eight bytes and the cast keeps the low 32 bits, so an 8-byte array
        // yields its last four bytes and shorter arrays are zero-extended; an empty array gives 0.
        return (int) toLong(bytes);
    }

    /**
     * Reads the first two bytes as an unsigned 16-bit value.
     */
    public static int toShort(byte[] bytes) {
        // Example: {0xFF, 0xFE} gives 65534, because masking with 0xFF stops sign extension;
        // arrays shorter than two bytes throw ArrayIndexOutOfBoundsException.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * Reads up to the first eight bytes as one big-endian number.
     */
    public static long toLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < Math.min(8, bytes.length); i++) {
            // Example: {0x01, 0x02} gives 258; bytes past the eighth are ignored.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes) {
        // In an odd-length array, the middle byte stays where it is.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /**
     * reverseBytes and unscramble both call reverse unchanged.
     */
    public static void reverseBytes(byte[] bytes) {
        reverse(bytes);
    }

    public static void unscramble(byte[] bytes) {
        reverse(bytes);
    }

    /**
     * Copy of bytes from (inclusive) to to (exclusive).
     */
    public static byte[] subArray(byte[] bytes, int from, int to) {
        // Arrays.copyOfRange pads with zeros when to is past the end, and throws when from is
        // greater than to or than the array length.
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static byte[] slice(byte[] bytes, int from, int to) {
        return subArray(bytes, from, to);
    }

    public static void copyInto(byte[] dst, byte[] src, int length) {
        // Copies the first length bytes from the start of src to the start of dst; dst comes
        // before src, the reverse of the System.arraycopy order.
        System.arraycopy(src, 0, dst, 0, length);
    }

    public static void copyIntoAt(byte[] dst, byte[] src, int length, int dstOffset, int srcOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    public static void copyBytes(byte[] dst, byte[] src, int length, int dstOffset, int srcOffset) {
        copyIntoAt(dst, src, length, dstOffset, srcOffset);
    }

    /**
     * Compares the first length bytes as unsigned numbers, most significant first: negative,
     * zero or positive as a is smaller than, equal to or greater than b.
     */
    public static int compare(byte[] a, byte[] b, int length) {
        // length must not exceed either array. Example: {0x01, 0xFF} against {0x01, 0x00} gives
        // 255.
        for (int i = 0; i < length; i++) {
            int diff = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Character.forDigit yields lowercase letters; for example, {0x0A, (byte) 0xFF} gives
            // "0aff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    public static byte[] fromHex(String hex) {
        // An odd-length string has its last character ignored, and a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToString(byte[] bytes) {
        return toHex(bytes);
    }

    public static byte[] stringToBytes(String hex) {
        return fromHex(hex);
    }
}
