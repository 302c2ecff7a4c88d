/*
 * Payload that accepts only a 257-byte array and keeps that same array, uncopied, as both its coin
 * and its data.
 */
package app.crypto;

public final class Coin extends Payload {

  private final byte[] coin;

  public Coin(byte[] coin) {
    if(coin.length != 257) {
      throw new IllegalArgumentException("Coin length MUST be 257 bytes long!");
    }
    this.coin = coin;
    setData(coin);
  }

  @Override
  public final byte[] getBytes() {
    return coin;
  }

  public final byte[] getCoin() {
    return coin;
  }
}
