/*
 * Byte-array payload whose data is set either by subclasses in this package through setData or
 * directly by wrap, whose anonymous subclass returns that data from getBytes.
 */
package app.crypto;

import app.bytes.ByteProvider;

public abstract class Payload implements ByteProvider {

  private byte[] data;

  public static Payload wrap(byte[] data) {
    return new Payload(data) {
      @Override
      public byte[] getBytes() {
        return getData();
      }
    };
  }

  public byte[] getData() {
    return data;
  }

  void setData(byte[] data) {
    this.data = data;
  }

  private Payload(byte[] data) {
    this.data = data;
  }

  public Payload() {
    // NOOP
  }
}
