/* Stand-in for the app's cloud services: one small HTTP server on 127.0.0.1 that the services'
 * stand-ins add their routes to (see GarnoLixStandIn, AppCloudStandIn). Not part of the app. */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloudServer {

    /** Answers one request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        /** The query as sent (null when there is none), for checks that sign it. */
        public final String rawQuery;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;
        public final String remoteAddress;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            this.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            String raw = exchange.getRequestURI().getRawQuery();
            this.rawQuery = raw;
            if (raw != null) query.putAll(parseForm(raw));
            for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text());
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();

    /** Binds 127.0.0.1:port (0 picks a free port). */
    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
    }

    /**
     * Adds a route for METHOD and path; a path ending in "/*" takes everything below it.
     */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private Route find(String method, String path) {
        Route route = routes.get(method + " " + path);
        for (String p = path; route == null && p.lastIndexOf('/') > 0; ) {
            p = p.substring(0, p.lastIndexOf('/'));
            route = routes.get(method + " " + p + "/*");
        }
        return route;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange, body);
            Route route = find(request.method, request.path);
            reply = route != null ? route.handle(request) : Reply.text(404, "no route for " + request.method + " " + request.path);
        } catch (Exception e) {
            reply = Reply.text(400, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Server", "standin-cloud");
        boolean empty = reply.body.length == 0 || reply.status == 204;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Runs the stand-in until killed: port from the first argument, else 8765.
     */
    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        GarnoLixStandIn garnoLix = new GarnoLixStandIn(server);
        AppCloudStandIn app = new AppCloudStandIn(server);
        server.start();
        System.out.println("stand-in cloud on " + server.getBaseUrl() + "; diagnostics: -D"
                + "garnolix.api.url=" + garnoLix.getApiUrl() + "; sync, registration, rates, voice: -D"
                + AppCloudStandIn.BASE_URL_PROPERTY + "=" + app.getBaseUrl());
    }
}
