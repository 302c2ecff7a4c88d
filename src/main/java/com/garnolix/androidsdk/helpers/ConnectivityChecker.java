package com.garnolix.androidsdk.helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether a URL answers over HTTP and how fast.
 */
public class ConnectivityChecker {

    public static class ConnectivityResult {
        public final String url;
        public final int statusCode;
        public final long latencyMs;
        public final String error;

        ConnectivityResult(String url, int statusCode, long latencyMs, String error) {
            this.url = url;
            this.statusCode = statusCode;
            this.latencyMs = latencyMs;
            this.error = error;
        }

        public boolean isReachable() {
            return statusCode >= 200 && statusCode < 400;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("url", url);
                o.put("reachable", isReachable());
                o.put("statusCode", statusCode);
                o.put("latencyMs", latencyMs);
                o.put("error", error);
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    public static ConnectivityResult check(String url, int timeoutMs) {
        long start = System.nanoTime();
        try {
            HttpFetcher.HttpResult result = HttpFetcher.fetch(url, timeoutMs);
            return new ConnectivityResult(url, result.resultCode, (System.nanoTime() - start) / 1000000, null);
        } catch (Exception e) {
            return new ConnectivityResult(url, -1, (System.nanoTime() - start) / 1000000, String.valueOf(e));
        }
    }
}
