package com.garnolix.androidsdk.protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scan configuration the service sends from /config: which checks run ("checks" object of
 * booleans), the time limit, and the targets and limits of each check. A check missing from the
 * config does not run, and no check has a built-in target host.
 */
public class ScanConfig {

    /**
     * Checks a quick scan leaves out: the long-running measurements and the sweeps.
     */
    private static final String[] QUICK_SCAN_SKIPS = {"speedTest", "bandwidth", "traceroute", "hostDiscovery",
            "serviceScan", "wifiSignal", "nsd", "deviceFingerprint", "localDevices"};

    private JSONObject config = new JSONObject();
    private JSONObject checks = new JSONObject();
    private float analysisTimeoutMs = 4.5f * 60.0f * 1000.0f;

    public void parse(JSONObject json) {
        config = json;
        JSONObject c = json.optJSONObject("checks");
        checks = c != null ? c : new JSONObject();
        analysisTimeoutMs = (float) (json.optDouble("analysisTimeoutSeconds", 270.0) * 1000.0);
    }

    public void applyQuickScan() {
        for (String check : QUICK_SCAN_SKIPS) {
            checks.remove(check);
        }
        analysisTimeoutMs = (float) (config.optDouble("quickScanTimeoutSeconds", 30.0) * 1000.0);
    }

    public float getAnalysisTimeoutMs() {
        return analysisTimeoutMs;
    }

    public boolean isAnonymize() {
        return config.optBoolean("anonymize", false);
    }

    private boolean enabled(String check) {
        return checks.optBoolean(check, false);
    }

    public boolean isInternetCheckEnabled() { return enabled("internetCheck"); }
    public boolean isDnsLookupEnabled() { return enabled("dnsLookup"); }
    public boolean isSpeedTestEnabled() { return enabled("speedTest"); }
    public boolean isPortProbeEnabled() { return enabled("portProbe"); }
    public boolean isTracerouteEnabled() { return enabled("traceroute"); }
    public boolean isBandwidthEnabled() { return enabled("bandwidth"); }
    public boolean isServiceDiscoveryEnabled() { return enabled("serviceDiscovery"); }
    public boolean isNsdEnabled() { return enabled("nsd"); }
    public boolean isWifiScanEnabled() { return enabled("wifiScan"); }
    public boolean isServiceScanEnabled() { return enabled("serviceScan"); }
    public boolean isWifiSignalEnabled() { return enabled("wifiSignal"); }
    public boolean isCarrierEnabled() { return enabled("carrier"); }
    public boolean isDnsQueryEnabled() { return enabled("dnsQuery"); }
    public boolean isDirectPingEnabled() { return enabled("directPing"); }
    public boolean isDhcpEnabled() { return enabled("dhcp"); }
    public boolean isDeviceFingerprintEnabled() { return enabled("deviceFingerprint"); }
    public boolean isResolvedServicesEnabled() { return enabled("resolvedServices"); }
    public boolean isLocalDevicesEnabled() { return enabled("localDevices"); }
    public boolean isPortCheckEnabled() { return enabled("portCheck"); }
    public boolean isHttpProbeEnabled() { return enabled("httpProbe"); }
    public boolean isArpEnabled() { return enabled("arp"); }
    public boolean isHostDiscoveryEnabled() { return enabled("hostDiscovery"); }
    public boolean isLocalServicesEnabled() { return enabled("localServices"); }
    public boolean isGatewayEnabled() { return enabled("gateway"); }

    public String getString(String key) {
        return config.isNull(key) ? null : config.optString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        return config.optInt(key, defaultValue);
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = config.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public List<Integer> getIntList(String key, int... defaults) {
        List<Integer> list = new ArrayList<>();
        JSONArray array = config.optJSONArray(key);
        if (array == null) {
            for (int value : defaults) list.add(value);
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }

    /**
     * The common per-operation network timeout.
     */
    public int getTimeoutMs() {
        return config.optInt("timeoutMs", 2000);
    }
}
