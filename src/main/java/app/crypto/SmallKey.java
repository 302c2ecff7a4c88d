/*
 * Four-byte key wrapper; the constructor keeps whatever array it is given, unchecked and uncopied.
 */
package app.crypto;

import app.bytes.ByteProvider;

public final class SmallKey extends KeyBase implements ByteProvider {

  private byte[] bytes = new byte[4];

  public SmallKey(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public final byte[] getBytes() {
    return bytes;
  }
}
