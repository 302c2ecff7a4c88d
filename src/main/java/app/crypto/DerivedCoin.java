/*
 * Payload that accepts only a 322-byte array and stores it uncopied as both its derived coin and
 * its data; a null array fails with NullPointerException.
 */
package app.crypto;

public final class DerivedCoin extends Payload {

  private final byte[] derivedCoin;

  public DerivedCoin(byte[] bytes) {
    if(bytes.length != 322) {
      throw new IllegalArgumentException("Derived coin MUST be 322 bytes long!");
    }
    this.derivedCoin = bytes;
    setData(bytes);
  }

  @Override
  public final byte[] getBytes() {
    return derivedCoin;
  }

  public final byte[] getDerivedCoin() {
    return derivedCoin;
  }

}
