/*
 * Encodes values to bytes; takeBytes passes the toBytes result through MathUtils.reverse and
 * returns that same array.
 */
package app.bytes;

import app.ui.util.MathUtils;

public abstract class Encodable {

  public abstract byte[] toBytes();

  public final byte[] takeBytes() {
    byte[] bytes = toBytes();
    MathUtils.reverse(bytes);
    return bytes;
  }
}
