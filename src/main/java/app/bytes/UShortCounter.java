/*
 * Unsigned 16-bit counter held in an int; every assignment masks the value to 0..65535, and
 * toBytes emits it as a short.
 */
package app.bytes;

import app.ui.util.MathUtils;

public final class UShortCounter extends Encodable {

  private int initial = 0;
  private int value;

  public UShortCounter() {
    // NOOP
  }

  public UShortCounter(int value) {
    this.value = value & 0xFFFF;
  }

  @Override
  public final byte[] toBytes() {
    return MathUtils.shortToBytes((short) value);
  }

  public final void advance(int value) {
    // The value wraps both ways: 65535 advanced by 1 masks to 0, and 0 advanced by -1 masks to
    // 65535.
    setValue(this.value + value);
  }

  public final void reset() {
    this.value = initial;
  }

  public final int getValue() {
    return value;
  }

  public final void setValue(int value) {
    this.value = value & 0xFFFF;
  }

  @Override
  public final String toString() {
    return String.valueOf(value);
  }  
}
