package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import org.json.JSONObject;

/**
 * Runs a Wi-Fi scan and reports the connected network and the networks in range.
 */
public class WifiScanTask extends CheckTask {

    private final String gateway;
    private volatile NetworkInfo2 networkInfo;

    public WifiScanTask(Context context, RealtimeClient client, ScanConfig config, String gateway) {
        super(context, client, config, "WifiScan");
        this.gateway = gateway;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void check() throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifi != null && wifi.startScan()) Thread.sleep(config.getInt("wifiScanWaitMs", 3000));
        } catch (SecurityException ignored) {
        }
        networkInfo = NetworkInfo2.getInstance(context);
        client.reportWifiInfo(networkInfo);
        JSONObject body = new JSONObject();
        body.put("networksInRange", networkInfo.getAllNetworks().size());
        body.put("gatewayAtStart", gateway);
        body.put("gatewayNow", networkInfo.gateway);
        client.reportStatusObject("wifi-scan", body.toString(), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * The scan's snapshot, or null before it ran.
     */
    public NetworkInfo2 getNetworkInfo() {
        return networkInfo;
    }
}
