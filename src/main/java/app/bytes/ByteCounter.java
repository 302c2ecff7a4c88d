/*
 * Keeps an unsigned 8-bit counter in a short and masks every stored value to 0..255, so increment
 * wraps around and toBytes emits exactly one byte.
 */
package app.bytes;

public final class ByteCounter extends Encodable {

  private short initial = 0;
  private short value;

  public ByteCounter() {
    // NOOP
  }

  public ByteCounter(short value) {
    this.value = (short) (value & 0xFF);
  }

  @Override
  public final byte[] toBytes() {
    return new byte[] { (byte) value };
  }

  public final void reset() {
    this.value = initial;
  }

  public final short getValue() {
    return value;
  }

  public final void increment() {
    // From 255, getValue() + 1 is 256, which setValue masks back to 0.
    setValue((short) (getValue() + 1));
  }

  public final void setValue(short value) {
    this.value = (short) (value & 0xFF);
  }

  @Override
  public final String toString() {
    return String.valueOf(value);
  }
}
