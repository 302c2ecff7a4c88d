package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Port scan of the known local hosts (gateway, and the ARP cache entries and DNS servers in the
 * Wi-Fi subnet) for common service ports; reports each host's open ports.
 */
public class ServiceScanTask extends CheckTask {

    private final String gateway;
    private final WifiScanTask wifiScanTask;
    private final Map<String, List<Integer>> openServices = new LinkedHashMap<>();

    public ServiceScanTask(Context context, RealtimeClient client, ScanConfig config, String gateway, WifiScanTask wifiScanTask) {
        super(context, client, config, "ServiceScan");
        this.gateway = gateway;
        this.wifiScanTask = wifiScanTask;
    }

    @Override
    protected void check() throws Exception {
        NetworkInfo2 network = wifiScanTask != null && wifiScanTask.getNetworkInfo() != null
                ? wifiScanTask.getNetworkInfo() : NetworkInfo2.getInstance(context);
        Set<String> candidates = new LinkedHashSet<>(ArpTask.readArpTable().keySet());
        candidates.addAll(network.dnsServerList);
        // Only hosts of the Wi-Fi subnet: the ARP cache also lists other interfaces' neighbours.
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add(gateway);
        for (String host : candidates) {
            if (DeviceScanner.inSubnet(host, network.ipAddress, network.netmask)) hosts.add(host);
        }
        List<Integer> ports = config.getIntList("serviceScanPorts", 21, 22, 23, 53, 80, 139, 443, 445, 554, 1900, 5000, 8080, 8443);
        for (DeviceScanner.ScanResult result : DeviceScanner.scan(new ArrayList<>(hosts), ports, timeoutMs())) {
            if (result.openPorts.isEmpty()) continue;
            synchronized (openServices) {
                openServices.put(result.ip, result.openPorts);
            }
            JSONObject identifier = new JSONObject();
            identifier.put("openPorts", new JSONArray(result.openPorts));
            identifier.put("latencyMs", result.latencyMs);
            client.reportTcpDeviceIdentification(result.ip, identifier.toString());
        }
    }

    /**
     * Host address to its open ports.
     */
    public Map<String, List<Integer>> getOpenServices() {
        synchronized (openServices) {
            return new LinkedHashMap<>(openServices);
        }
    }
}
