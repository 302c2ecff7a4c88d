package app.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

  enum Key { PING }

  enum Other { PONG }

  private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  private final List<Recorder> registered = new ArrayList<>();

  private final class Recorder implements Filter {
    final String name;
    final boolean accepts;
    final List<Event2> events = Collections.synchronizedList(new ArrayList<>());
    final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());

    Recorder(String name, boolean accepts) {
      this.name = name;
      this.accepts = accepts;
    }

    @Override
    public boolean accept(Event2 event) {
      calls.add(name);
      events.add(event);
      threads.add(Thread.currentThread());
      return accepts;
    }
  }

  private Recorder register(String name, boolean accepts, int priority) {
    Recorder recorder = new Recorder(name, accepts);
    registered.add(recorder);
    EventBus.getInstance().registerWithPriority(recorder, (byte) priority);
    return recorder;
  }

  /** Delivers on the posting thread, past the queue. */
  private static void postNow(Enum key, Object... args) {
    EventBus.getInstance().postBuilt(new Event2.Builder(key, args).setScheduler(Dispatcher.getThreadDispatcher()));
  }

  @After
  public void tearDown() {
    for (Recorder recorder : registered) {
      EventBus.getInstance().unregister(recorder);
    }
    EventBus.getInstance().setConfig(new EventBusConfig());
  }

  @Test
  public void postedEventGoesThroughTheQueueToTheMainThreadWithItsParams() throws Exception {
    Recorder recorder = register("r", false, 1);

    EventBus.getInstance().postWithArgs(Key.PING, "text", 5);

    long end = System.currentTimeMillis() + 5000;
    while (recorder.events.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(1, recorder.events.size());
    assertSame(Looper.getMainLooper().getThread(), recorder.threads.get(0));
    Event2 event = recorder.events.get(0);
    assertEquals(Key.PING, event.getEnumOfType(Key.class));
    assertNull(event.getEnumOfType(Other.class));
    assertEquals("text", event.getParamOfType(String.class));
    assertEquals(Integer.valueOf(5), event.getParamOfType(Integer.class));
  }

  @Test
  public void listenersRunInAscendingPriorityOnceEachAndNotAfterUnregistering() {
    register("late", false, 5);
    Recorder middle = register("middle", false, 1);
    register("first", false, 0);
    EventBus.getInstance().register(middle);

    postNow(Key.PING);
    assertEquals(Arrays.asList("first", "middle", "late"), calls);

    calls.clear();
    EventBus.getInstance().unregister(middle);
    postNow(Other.PONG);
    assertEquals(Arrays.asList("first", "late"), calls);
  }

  @Test
  public void limitedEventCountsOnlyAcceptingListeners() {
    EventBusConfig config = new EventBusConfig();
    config.maxExecutions = 1;
    EventBus.getInstance().setConfig(config);
    register("declines", false, 0);
    register("accepts", true, 1);
    register("unreached", true, 2);

    postNow(Key.PING);

    assertEquals(Arrays.asList("declines", "accepts"), calls);
  }

  @Test
  public void delayedCurrentPostFromAThreadWithoutALooperIsDelivered() throws Exception {
    Recorder recorder = register("r", false, 1);
    Throwable[] thrown = new Throwable[1];
    Thread worker = new Thread(() -> {
      try {
        EventBus.getInstance().postBuilt(new Event2.Builder(Key.PING)
            .setInterval(50L).setScheduler(Dispatcher.getThreadDispatcher()));
      } catch (Throwable t) {
        thrown[0] = t;
      }
    });
    worker.start();
    worker.join();

    long end = System.currentTimeMillis() + 5000;
    while (recorder.events.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertNull(thrown[0]);
    assertEquals(1, recorder.events.size());
  }
}
