package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.helpers.SsdpHelper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pings each local device (the gateway and the SSDP devices) in bursts over TCP and reports the
 * round trips per device.
 */
public class LocalDevicesTask extends CheckTask {

    private final ServiceDiscoveryTask serviceDiscoveryTask;
    private final String gateway;

    public LocalDevicesTask(Context context, RealtimeClient client, ScanConfig config, ServiceDiscoveryTask serviceDiscoveryTask, String gateway) {
        super(context, client, config, "LocalDevices");
        this.serviceDiscoveryTask = serviceDiscoveryTask;
        this.gateway = gateway;
    }

    @Override
    protected void check() throws Exception {
        Map<String, String[]> devices = new LinkedHashMap<>();
        devices.put(gateway, new String[]{"gateway", String.valueOf(config.getInt("gatewayHttpPort", 80))});
        if (serviceDiscoveryTask != null) {
            for (SsdpHelper.SsdpResult result : serviceDiscoveryTask.getResults()) {
                String location = result.header("LOCATION");
                int port = 80;
                try {
                    if (location != null) {
                        URL url = new URL(location);
                        port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                    }
                } catch (Exception ignored) {
                }
                if (!devices.containsKey(result.ip)) {
                    devices.put(result.ip, new String[]{result.header("SERVER"), String.valueOf(port)});
                }
            }
        }
        int count = config.getInt("pingCount", 5);
        for (Map.Entry<String, String[]> device : devices.entrySet()) {
            List<Integer> results = new ArrayList<>();
            for (int i = 0; i < count && !isCancelled(); i++) {
                results.add(DeviceScanner.tcpPing(device.getKey(), Integer.parseInt(device.getValue()[1]), timeoutMs()));
            }
            client.reportLocalDevicePing(device.getKey(), device.getValue()[0], true, results);
        }
    }
}
