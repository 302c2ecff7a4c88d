/*
 * Accumulates bytes in an array that grows by exactly the shortfall and tracks the used length in
 * size; toByteArray hands out the contents and starts over.
 */
package app.bytes;

public final class GrowableBuffer {

  private int capacity = 10;
  private byte[] buffer = newArray(capacity);
  private int size = 0;   

  private void grow(int growBy) {
    byte[] temp = newArray(buffer.length + growBy);
    System.arraycopy(buffer, 0, temp, 0, buffer.length);
    buffer = temp;
  }

  private static byte[] newArray(int length) {
    return new byte[length];
  }

  public final void append(byte value) {
    if (size + 1 > buffer.length) {
      grow((size + 1) - buffer.length);
    }
    buffer[size] = value;
    ++size;
  }

  public final void appendAll(byte[] bytes) {
    if (size + bytes.length > buffer.length) {
      grow(size + bytes.length - buffer.length);
    }
    System.arraycopy(bytes, 0, buffer, size, bytes.length);
    size += bytes.length;
  }

  public final byte[] toByteArray() {
    byte[] arr;
    // An exactly full buffer is returned as is; reset then replaces the field, so this buffer
    // never writes into the caller's array again.
    if (size < buffer.length) {
      arr = newArray(size);
      System.arraycopy(buffer, 0, arr, 0, size);
    } else {
      arr = buffer;
    }
    reset();
    return arr;
  }

  public final void reset() {
    buffer = newArray(capacity);
    size = 0;
  }

  public final void writeAt(int offset, byte[] arr) {
    if (arr != null && arr.length >= 1) {
      // Writing past size leaves a zero-filled gap: with size 3 and length 10, writeAt(12, two
      // bytes) grows the array to 14 and sets size to 14.
      final int endPos = offset + arr.length;
      if (endPos > buffer.length) {
        grow(offset + arr.length - buffer.length);
      }
      System.arraycopy(arr, 0, buffer, offset, arr.length);
      size = Math.max(size, offset + arr.length);
    }
  }
}
