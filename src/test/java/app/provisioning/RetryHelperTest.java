package app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryHelperTest {

  private static Observable<String> failingTimes(int failures, AtomicInteger subscriptions) {
    return Observable.defer(() -> subscriptions.incrementAndGet() <= failures
        ? Observable.<String>error(new IOException("attempt " + subscriptions.get()))
        : Observable.just("ok"));
  }

  @Test
  public void resubscribesAfterErrorsWhileAttemptsRemain() {
    AtomicInteger subscriptions = new AtomicInteger();
    assertEquals("ok", RetryHelper.withRetry(failingTimes(2, subscriptions), 3, 1).blockingFirst());
    assertEquals(3, subscriptions.get());
  }

  @Test
  public void maxRetriesCountsTheFirstAttemptSoTheLastErrorPassesThrough() {
    AtomicInteger subscriptions = new AtomicInteger();
    try {
      RetryHelper.withRetry(failingTimes(2, subscriptions), 2, 1).blockingFirst();
      throw new AssertionError("no error");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof IOException);
      assertEquals("attempt 2", e.getCause().getMessage());
    }
    assertEquals(2, subscriptions.get());
  }

  @Test
  public void waitsTheDelayBetweenAttempts() {
    AtomicInteger subscriptions = new AtomicInteger();
    long start = System.currentTimeMillis();
    RetryHelper.withRetry(failingTimes(2, subscriptions), 5, 100).blockingFirst();
    assertTrue(System.currentTimeMillis() - start >= 200);
  }
}
