/*
 * Common contract for types that expose their content as a raw byte array.
 */
package app.bytes;

public interface ByteProvider {
  byte[] getBytes();
}
