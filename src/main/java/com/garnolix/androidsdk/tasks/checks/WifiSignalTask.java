package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.protocol.RealtimeClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Samples the Wi-Fi signal and link speed while pinging the gateway, and reports both with the
 * number of networks the Wi-Fi scan saw.
 */
public class WifiSignalTask extends CheckTask {

    private static final int SAMPLES = 5;

    private final String gateway;
    private final WifiScanTask wifiScanTask;

    public WifiSignalTask(Context context, RealtimeClient client, String gateway, WifiScanTask wifiScanTask) {
        super(context, client, null, "WifiSignal");
        this.gateway = gateway;
        this.wifiScanTask = wifiScanTask;
    }

    @Override
    protected void check() throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        JSONArray rssi = new JSONArray();
        JSONArray linkSpeed = new JSONArray();
        List<Integer> pings = new ArrayList<>();
        for (int i = 0; i < SAMPLES && !isCancelled(); i++) {
            WifiInfo info = wifi.getConnectionInfo();
            rssi.put(info != null ? info.getRssi() : 0);
            linkSpeed.put(info != null ? info.getLinkSpeed() : 0);
            pings.add(DeviceScanner.tcpPing(gateway, 80, timeoutMs()));
            Thread.sleep(200);
        }
        client.reportPingBlaster(gateway, true, pings);
        JSONObject body = new JSONObject();
        body.put("rssi", rssi);
        body.put("linkSpeed", linkSpeed);
        if (wifiScanTask != null && wifiScanTask.getNetworkInfo() != null) {
            body.put("networksInRange", wifiScanTask.getNetworkInfo().getAllNetworks().size());
        }
        client.reportStatusObject("wifi-signal", body.toString(), String.valueOf(System.currentTimeMillis()));
    }
}
