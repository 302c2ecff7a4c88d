/*
 * Static byte helpers for concatenation, random and clamped key bytes, a UDP port range check
 * against the current IotService config, and a bracketed debug string.
 */
package app.bytes;

import app.conduit.IotService;
import app.crypto.Key;

import java.security.SecureRandom;

public final class ByteUtil {

  public static byte[] concat(byte[]... chunks) {
    final int totalLength = totalLength(chunks);
    // When no chunks are given or every chunk is empty, a new empty array is returned.
    if (totalLength > 0) {
      byte[] concat = new byte[totalLength];
      int index = 0;
      for (int i = 0; i < chunks.length; i++) {
        System.arraycopy(chunks[i], 0, concat, index, chunks[i].length);
        index += chunks[i].length;
      }
      return concat;
    }
    return new byte[0];
  }

  public static byte[] newClampedScalar() {
    byte[] sk = randomBytes(Key.keyLength());
    // Clamps the random bytes in the usual Curve25519 scalar form: clears the low three bits of
    // byte 0, clears the top bit of byte 31 and sets its next bit.
    sk[0] &= 248;
    sk[31] &= 0x7F;
    sk[31] |= 0x40;
    return sk;
  }

  private static int totalLength(byte[]... chunks) {
    int totalLength = 0;
    if (chunks != null && chunks.length > 0) {
      for (byte[] chunk : chunks) {
        totalLength = totalLength + chunk.length;
      }
    }
    return totalLength;
  }     

  public static boolean isValidUdpPort(int port) {
    // Both bounds are inclusive and are read from the config on every call.
    return port >= IotService.currentConfig().udpPortLow && port <= IotService.currentConfig().udpPortHigh;
  }

  /**
   * Example: format(1, "a") gives "<( 1 a  )>", because each value is followed by a space before
   * the closing " )>".
   */
  public static String format(Object... values) {
    StringBuilder builder = new StringBuilder();
    builder.append("<( ");
    if (values != null) {
      for (Object value : values) {
        builder.append(value).append(" ");
      }
    }
    builder.append(" )>");
    return builder.toString();
  }

  public static byte[] randomBytes(int size) {
    final SecureRandom secureRandom = new SecureRandom();
    final byte[] arr = new byte[size];
    secureRandom.nextBytes(arr);
    return arr;
  }
}
