package com.garnolix.androidsdk.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP GET without following redirects; keeps the status, headers and up to 64 KB of body.
 */
public class HttpFetcher {

    private static final int MAX_BODY = 64 * 1024;

    public static class HttpResult {
        public final String ip;
        public final int resultCode;
        public final Map<String, String> headers;
        public final String body;
        public final long elapsedMs;

        public HttpResult(String ip, int resultCode, Map<String, String> headers, String body, long elapsedMs) {
            this.ip = ip;
            this.resultCode = resultCode;
            this.headers = headers;
            this.body = body;
            this.elapsedMs = elapsedMs;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("ip", ip);
                o.put("resultCode", resultCode);
                o.put("headers", new JSONObject(headers));
                o.put("elapsedMs", elapsedMs);
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    public static HttpResult fetch(String url, int timeoutMs) throws IOException {
        URL u = new URL(url);
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) headers.put(header.getKey(), String.join(", ", header.getValue()));
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in != null ? new String(readUpTo(in, MAX_BODY), StandardCharsets.UTF_8) : "";
            return new HttpResult(u.getHost(), code, headers, body, (System.nanoTime() - start) / 1000000);
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * A failed fetch, kept as a result so the report says what went wrong.
     */
    public static HttpResult failure(String ip, Exception e) {
        return new HttpResult(ip, -1, new LinkedHashMap<String, String>(), String.valueOf(e), 0);
    }
}
