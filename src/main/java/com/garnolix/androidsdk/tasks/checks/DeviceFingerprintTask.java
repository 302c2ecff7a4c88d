package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.helpers.SsdpHelper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gathers every device the other checks found (SSDP, mDNS, service scan, the gateway and the
 * app's custom addresses), asks the service to identify each (RPC identify) and reports what is
 * known of each device and the names seen for each address.
 */
public class DeviceFingerprintTask extends CheckTask {

    private final ServiceDiscoveryTask serviceDiscoveryTask;
    private final NsdResolveTask nsdResolveTask;
    private final ServiceScanTask serviceScanTask;
    private final WifiScanTask wifiScanTask;
    private final CarrierTask carrierTask;
    private final String gateway;
    private final List<String> customIps;

    public DeviceFingerprintTask(Context context, RealtimeClient client, ScanConfig config, ServiceDiscoveryTask serviceDiscoveryTask,
                                 NsdResolveTask nsdResolveTask, ServiceScanTask serviceScanTask, WifiScanTask wifiScanTask,
                                 CarrierTask carrierTask, String gateway, List<String> customIps) {
        super(context, client, config, "DeviceFingerprint");
        this.serviceDiscoveryTask = serviceDiscoveryTask;
        this.nsdResolveTask = nsdResolveTask;
        this.serviceScanTask = serviceScanTask;
        this.wifiScanTask = wifiScanTask;
        this.carrierTask = carrierTask;
        this.gateway = gateway;
        this.customIps = customIps;
    }

    @Override
    protected void check() throws Exception {
        Map<String, Set<Integer>> ports = new LinkedHashMap<>();
        Map<String, List<String>> names = new LinkedHashMap<>();
        add(ports, gateway, config.getInt("gatewayHttpPort", 80));
        for (String ip : customIps) add(ports, ip, 80);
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
                add(ports, result.ip, port);
                String server = result.header("SERVER");
                if (server != null) name(names, result.ip, server);
            }
        }
        if (nsdResolveTask != null) {
            for (NsdWrapper.MdnsQueryResult result : nsdResolveTask.getResults()) {
                if (result.ip == null) continue;
                add(ports, result.ip, result.port);
                name(names, result.ip, result.hostname);
                name(names, result.ip, result.serviceName);
            }
        }
        if (serviceScanTask != null) {
            for (Map.Entry<String, List<Integer>> entry : serviceScanTask.getOpenServices().entrySet()) {
                for (int port : entry.getValue()) add(ports, entry.getKey(), port);
            }
        }
        for (Map.Entry<String, Set<Integer>> device : ports.entrySet()) {
            if (isCancelled()) return;
            JSONArray identified = new JSONArray();
            for (final int port : device.getValue()) {
                final String ip = device.getKey();
                List<Object> reply = await(new RpcCall() {
                    @Override
                    public void start(final GarnoLixCallback<List<Object>> callback) {
                        client.identifyDevice(ip, port, new GarnoLixCallback<Boolean>() {
                            @Override
                            public void onResponse(Boolean known) {
                                List<Object> list = new ArrayList<>();
                                list.add(known);
                                callback.onResponse(list);
                            }
                        });
                    }
                }, timeoutMs() * 2);
                if (!reply.isEmpty() && Boolean.TRUE.equals(reply.get(0))) identified.put(port);
            }
            JSONObject identifier = new JSONObject();
            identifier.put("ports", new JSONArray(device.getValue()));
            identifier.put("identifiedPorts", identified);
            identifier.put("isGateway", device.getKey().equals(gateway));
            identifier.put("names", new JSONArray(names.containsKey(device.getKey()) ? names.get(device.getKey()) : new ArrayList<String>()));
            if (wifiScanTask != null && wifiScanTask.getNetworkInfo() != null) {
                identifier.put("ssid", wifiScanTask.getNetworkInfo().getConnectedNetwork().ssid);
            }
            if (carrierTask != null) identifier.put("externalIp", carrierTask.getExternalIp());
            client.reportTcpDeviceIdentification(device.getKey(), identifier.toString());
        }
        client.reportIpToHostname(names);
    }

    private static void add(Map<String, Set<Integer>> ports, String ip, int port) {
        if (ip == null || port <= 0) return;
        if (!ports.containsKey(ip)) ports.put(ip, new LinkedHashSet<Integer>());
        ports.get(ip).add(port);
    }

    private static void name(Map<String, List<String>> names, String ip, String name) {
        if (name == null) return;
        if (!names.containsKey(ip)) names.put(ip, new ArrayList<String>());
        if (!names.get(ip).contains(name)) names.get(ip).add(name);
    }
}
