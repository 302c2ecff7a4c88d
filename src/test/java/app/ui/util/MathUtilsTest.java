package app.ui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MathUtilsTest {

  @Test
  public void multiByteValuesAreBigEndianAndReadBack() {
    assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, MathUtils.intToBytes(0x12345678));
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, MathUtils.longToBytes(0x0102));
    assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD}, MathUtils.shortToBytes((short) 0xABCD));
    assertEquals(0x12345678, MathUtils.bytesToInt(MathUtils.intToBytes(0x12345678)));
    assertEquals(0xABCD, MathUtils.toShort(new byte[] {(byte) 0xAB, (byte) 0xCD}));
    assertEquals(-2L, MathUtils.toLong(MathUtils.longToBytes(-2L)));
    byte[] bytes = {1, 2, 3};
    MathUtils.reverse(bytes);
    assertArrayEquals(new byte[] {3, 2, 1}, bytes);
  }

  @Test
  public void copiesSlicesAndHexRoundTrip() {
    byte[] dst = new byte[6];
    MathUtils.copyBytes(dst, new byte[] {9, 8, 7}, 2, 3, 1);
    assertArrayEquals(new byte[] {0, 0, 0, 8, 7, 0}, dst);
    assertArrayEquals(new byte[] {8, 7}, MathUtils.subArray(dst, 3, 5));
    assertEquals("00ff10", MathUtils.toHex(new byte[] {0, (byte) 0xFF, 0x10}));
    assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x10}, MathUtils.fromHex("00FF10"));
  }

  @Test
  public void compareIsUnsignedOverThePrefix() {
    assertTrue(MathUtils.compare(new byte[] {(byte) 0x80, 0}, new byte[] {0x7F, 0}, 2) > 0);
    assertEquals(0, MathUtils.compare(new byte[] {1, 2, 9}, new byte[] {1, 2, 0}, 2));
    assertTrue(MathUtils.compare(new byte[] {1, 1}, new byte[] {1, 2}, 2) < 0);
  }

  @Test
  public void clampRoundAndSortByValue() {
    assertEquals(100, MathUtils.clamp(150, 0, 100));
    assertEquals(0.0, MathUtils.clamp(-0.5, 0.0, 1.0), 0);
    assertEquals(2.35, MathUtils.round(2.345, 2), 0);
    assertEquals(0.57f, MathUtils.roundToDecimals(0.565f, 2), 0);
    Map<String, Integer> positions = new HashMap<>();
    positions.put("c", 2);
    positions.put("a", 0);
    positions.put("b", 1);
    assertEquals(Arrays.asList("a", "b", "c"), MathUtils.sortKeysByValue(positions));
  }
}
