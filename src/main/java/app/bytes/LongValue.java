/*
 * Wraps a long for encoding, but toBytes writes only its low 32 bits because of the int cast.
 */
package app.bytes;

import app.ui.util.MathUtils;

public final class LongValue extends Encodable {

  private long value;

  public LongValue(long value) {
    this.value = value & ~0L;
  }

  @Override
  public final byte[] toBytes() {
    // For example, 0x100000001L casts to the int 1.
    return MathUtils.intToBytes((int) value);
  }

  public final long getValue() {
    return value;
  }  

  @Override
  public final String toString() {
    return String.valueOf(value);
  }
}
