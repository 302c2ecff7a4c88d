package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.conduit.Ccid;
import app.ui.util.MathUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProofOfWorkTest {

  @Test
  public void minedWorkHashesToTwentyZeroBitsAndCarriesTheAddress() throws Exception {
    byte[] ccidBytes = new byte[16];
    for (int i = 0; i < 16; i++) {
      ccidBytes[i] = (byte) (i * 7);
    }
    int addr = 0x0A000001;
    ProofOfWork pow = ProofOfWork.mine(addr, new Ccid(ccidBytes));

    byte[] work = pow.getWork();
    assertEquals(13, work.length);
    assertEquals(0, work[0]);
    assertArrayEquals(MathUtils.intToBytes(addr), Arrays.copyOfRange(work, 1, 5));

    // The hash input is address, ccid and the winning nonce.
    byte[] lookup = new byte[28];
    System.arraycopy(work, 1, lookup, 0, 4);
    System.arraycopy(ccidBytes, 0, lookup, 4, 16);
    System.arraycopy(work, 5, lookup, 20, 8);
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(lookup);
    assertEquals(0, digest[0]);
    assertEquals(0, digest[1]);
    assertEquals(0, (digest[2] & 0xFF) >> 4);
  }

  @Test
  public void workSurvivesItsTextFormAndOtherLengthsAreRefused() {
    byte[] work = new byte[13];
    work[12] = 0x5A;
    ProofOfWork pow = new ProofOfWork(work);
    assertArrayEquals(work, new ProofOfWork(pow.toString()).getWork());
    try {
      new ProofOfWork("00ff");
      throw new AssertionError("a 2-byte proof was accepted");
    } catch (IllegalArgumentException expected) {
      // refused
    }
  }
}
