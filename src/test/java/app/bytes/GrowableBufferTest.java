package app.bytes;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GrowableBufferTest {

  @Test
  public void appendsPastCapacityAndWritesInsideAndPastSize() {
    GrowableBuffer buffer = new GrowableBuffer();
    for (int i = 0; i < 12; i++) {
      buffer.append((byte) i);
    }
    buffer.appendAll(new byte[] {20, 21});
    buffer.writeAt(1, new byte[] {9});
    buffer.writeAt(16, new byte[] {7});
    assertArrayEquals(new byte[] {0, 9, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 0, 0, 7}, buffer.toByteArray());
    assertArrayEquals(new byte[0], buffer.toByteArray());
  }
}
