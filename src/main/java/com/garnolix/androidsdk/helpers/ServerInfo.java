package com.garnolix.androidsdk.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a router's web server: HNAP (/HNAP1/) device settings and the Server header.
 */
public class ServerInfo {

    public static class HnapResult {
        public final String url;
        public final int statusCode;
        public final String server;
        public final String vendor;
        public final String model;
        public final String firmware;

        HnapResult(String url, int statusCode, String server, String vendor, String model, String firmware) {
            this.url = url;
            this.statusCode = statusCode;
            this.server = server;
            this.vendor = vendor;
            this.model = model;
            this.firmware = firmware;
        }

        public boolean isSupported() {
            return statusCode == 200 && model != null;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("url", url);
                o.put("statusCode", statusCode);
                o.put("supported", isSupported());
                o.put("server", server);
                o.put("vendor", vendor);
                o.put("model", model);
                o.put("firmware", firmware);
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    private static String tag(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1).trim() : null;
    }

    public static HnapResult probeHnap(String host, int port, int timeoutMs) {
        String url = "http://" + host + ":" + port + "/HNAP1/";
        try {
            HttpFetcher.HttpResult result = HttpFetcher.fetch(url, timeoutMs);
            String server = null;
            for (String key : result.headers.keySet()) {
                if (key.equalsIgnoreCase("Server")) server = result.headers.get(key);
            }
            return new HnapResult(url, result.resultCode, server, tag(result.body, "VendorName"),
                    tag(result.body, "ModelName"), tag(result.body, "FirmwareVersion"));
        } catch (Exception e) {
            Logger.debug("ServerInfo", "no HNAP answer from", url, e);
            return new HnapResult(url, -1, null, null, null, null);
        }
    }
}
