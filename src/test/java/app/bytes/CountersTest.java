package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountersTest {

  @Test
  public void unsignedShortCounterWrapsAndEncodesBigEndianOrReversed() {
    UShortCounter counter = new UShortCounter(0xFFFE);
    counter.advance(1);
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, counter.toBytes());
    counter.advance(3);
    assertEquals(2, counter.getValue());
    counter.setValue(0x1234);
    assertArrayEquals(new byte[] {0x12, 0x34}, counter.toBytes());
    assertArrayEquals(new byte[] {0x34, 0x12}, counter.takeBytes());
    counter.reset();
    assertEquals(0, counter.getValue());
  }

  @Test
  public void byteCounterWrapsAt256() {
    ByteCounter counter = new ByteCounter((short) 255);
    counter.increment();
    assertEquals(0, counter.getValue());
    assertArrayEquals(new byte[] {0}, counter.toBytes());
  }

  @Test
  public void longValueEncodesItsLow32BitsBigEndian() {
    LongValue value = new LongValue(0x1_0102_0304L);
    assertEquals(0x1_0102_0304L, value.getValue());
    assertArrayEquals(new byte[] {1, 2, 3, 4}, value.toBytes());
    assertArrayEquals(new byte[] {4, 3, 2, 1}, value.takeBytes());
  }

  @Test
  public void concatJoinsChunksInOrderAndClampedScalarIsCurve25519Shaped() {
    assertArrayEquals(new byte[] {1, 2, 3}, ByteUtil.concat(new byte[] {1}, new byte[0], new byte[] {2, 3}));
    assertArrayEquals(new byte[0], ByteUtil.concat());
    for (int i = 0; i < 20; i++) {
      byte[] scalar = ByteUtil.newClampedScalar();
      assertEquals(32, scalar.length);
      assertEquals(0, scalar[0] & 7);
      assertEquals(0x40, scalar[31] & 0xC0);
    }
  }
}
