/*
 * Public key wrapper that stores the caller's array as is; the constructor always replaces the
 * 32-byte initializer.
 */
package app.crypto;

import app.bytes.ByteProvider;

public final class PublicKey2 extends KeyBase implements ByteProvider {

  private byte[] bytes = new byte[32];

  public PublicKey2(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public final byte[] getBytes() {
    return bytes;
  }
}
