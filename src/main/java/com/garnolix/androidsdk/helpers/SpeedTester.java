package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP speed test against a speed-test URL: latency (empty request), download of N bytes
 * (url?bytes=N) and upload of N bytes (POST, the server answers with the count it received).
 */
public class SpeedTester {

    public static class SpeedTestResult {
        public String url;
        public long latencyMs;
        public long downloadBytes;
        public long downloadMs;
        public long uploadBytes;
        public long uploadMs;
        public long uploadBytesConfirmed;

        public double getDownloadMbps() {
            return downloadMs > 0 ? downloadBytes * 8.0 / 1000.0 / downloadMs : 0;
        }

        public double getUploadMbps() {
            return uploadMs > 0 ? uploadBytes * 8.0 / 1000.0 / uploadMs : 0;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("url", url);
                o.put("latencyMs", latencyMs);
                o.put("downloadBytes", downloadBytes);
                o.put("downloadMs", downloadMs);
                o.put("downloadMbps", getDownloadMbps());
                o.put("uploadBytes", uploadBytes);
                o.put("uploadMs", uploadMs);
                o.put("uploadMbps", getUploadMbps());
                o.put("uploadBytesConfirmed", uploadBytesConfirmed);
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    private volatile HttpURLConnection current;

    private HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        current = connection;
        return connection;
    }

    public SpeedTestResult run(String url, int bytes, int timeoutMs) throws IOException {
        SpeedTestResult result = new SpeedTestResult();
        result.url = url;
        String separator = url.contains("?") ? "&" : "?";
        byte[] buffer = new byte[16 * 1024];

        long start = System.nanoTime();
        HttpURLConnection connection = open(url + separator + "bytes=0", timeoutMs);
        connection.getResponseCode();
        connection.disconnect();
        result.latencyMs = (System.nanoTime() - start) / 1000000;

        start = System.nanoTime();
        connection = open(url + separator + "bytes=" + bytes, timeoutMs);
        try (InputStream in = connection.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                result.downloadBytes += n;
            }
        } finally {
            connection.disconnect();
        }
        result.downloadMs = Math.max(1, (System.nanoTime() - start) / 1000000);

        new Random().nextBytes(buffer);
        start = System.nanoTime();
        connection = open(url, timeoutMs);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setFixedLengthStreamingMode(bytes);
        try (OutputStream out = connection.getOutputStream()) {
            int left = bytes;
            while (left > 0) {
                int n = Math.min(left, buffer.length);
                out.write(buffer, 0, n);
                left -= n;
                result.uploadBytes += n;
            }
        } catch (IOException e) {
            connection.disconnect();
            current = null;
            throw e;
        }
        try (InputStream in = connection.getInputStream()) {
            String reply = new String(HttpFetcher.readUpTo(in, 4096), "UTF-8");
            result.uploadBytesConfirmed = new JSONObject(reply).optLong("received", -1);
        } catch (JSONException e) {
            result.uploadBytesConfirmed = -1;
        } finally {
            connection.disconnect();
        }
        result.uploadMs = Math.max(1, (System.nanoTime() - start) / 1000000);
        current = null;
        return result;
    }

    /**
     * Drops a transfer still in progress.
     */
    public void cancel() {
        HttpURLConnection connection = current;
        current = null;
        if (connection != null) connection.disconnect();
    }
}
