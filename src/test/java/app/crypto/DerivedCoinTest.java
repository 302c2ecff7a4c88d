package app.crypto;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DerivedCoinTest {

  @Test
  public void takesExactly322Bytes() {
    byte[] bytes = new byte[322];
    assertSame(bytes, new DerivedCoin(bytes).getData());
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesAnyOtherLength() {
    new DerivedCoin(new byte[321]);
  }
}
