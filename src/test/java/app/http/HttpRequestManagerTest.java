package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestManagerTest {

  private static final class FakeRequest extends HttpRequest {
    boolean started;

    @Override
    void executeInBackground() {
      started = true;
    }
  }

  @Test
  public void runsAtMostThreeAtOnceInSubmissionOrderAndProgressKeepsTheSlot() {
    List<FakeRequest> requests = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      FakeRequest request = new FakeRequest();
      requests.add(request);
      request.enqueue();
    }
    // Submitting a queued request again changes nothing.
    requests.get(4).enqueue();
    assertTrue(requests.get(0).started && requests.get(1).started && requests.get(2).started);
    assertFalse(requests.get(3).started);

    requests.get(0).reportProgress(1, 2);
    assertFalse(requests.get(3).started);

    requests.get(0).completeSuccess();
    assertTrue(requests.get(3).started);
    assertFalse(requests.get(4).started);

    requests.get(1).completeError(new Exception());
    assertTrue(requests.get(4).started);
    requests.get(2).completeWithResult("");
    requests.get(3).completeSuccess();
    requests.get(4).completeSuccess();
  }

  @Test
  public void getFollowsRedirectsAndReportsTheBodyOrTheBadStatus() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().add("Location", "/body");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.createContext("/body", exchange -> {
      byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      AtomicReference<String> result = new AtomicReference<>();
      AtomicReference<Exception> error = new AtomicReference<>();
      HttpRequest.HttpRequestCallback callback = new HttpRequest.HttpRequestCallback() {
        @Override
        public void onResult(String text) {
          result.set(text);
        }

        @Override
        public void onError(Exception e) {
          error.set(e);
        }
      };

      new HttpGetRequest(base + "/moved", callback).enqueue();
      awaitMain(() -> result.get() != null);
      assertEquals("hello", result.get());

      new HttpGetRequest(base + "/missing", callback).enqueue();
      awaitMain(() -> error.get() != null);
      assertEquals("Illegal status code returned 404", error.get().getMessage());
    } finally {
      server.stop(0);
    }
  }

  private interface Condition {
    boolean holds();
  }

  private static void awaitMain(Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
