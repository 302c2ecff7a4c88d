/*
 * Secret key bytes used by CryptoUtil to seal and open packets; setBytes swaps in another array,
 * which every later getBytes returns.
 */
package app.crypto;

import app.bytes.ByteProvider;

public final class SecretKey2 extends KeyBase implements ByteProvider {

  private byte[] bytes = new byte[32];

  public SecretKey2(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public final byte[] getBytes() {
    return bytes;
  }

  public final void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }
}
