/*
 * Holds one byte of bit flags in a volatile field; addFlags ORs new bits into those already set,
 * while setFlags overwrites all of them.
 */
package app.bytes;

public final class ByteFlags {

  private volatile byte flags = 0;

  public final void addFlags(byte flags) {
    this.flags = (byte) (this.flags | flags);
  }

  public final byte getFlags() {
    return flags;
  }

  public final void setFlags(final byte flags) {
    this.flags = flags;
  }

  @Override
  public final String toString() {
    return Byte.toString(getFlags());
  }
}
