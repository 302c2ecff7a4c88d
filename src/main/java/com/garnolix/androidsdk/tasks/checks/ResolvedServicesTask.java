package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.config.ClientConfig;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.helpers.SsdpHelper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports the app's status objects and the list of services the discovery checks resolved,
 * with what appeared and disappeared since the last scan (kept in ClientConfig).
 */
public class ResolvedServicesTask extends CheckTask {

    private final ClientConfig clientConfig;
    private final ServiceDiscoveryTask serviceDiscoveryTask;
    private final NsdResolveTask nsdResolveTask;
    private final ServiceScanTask serviceScanTask;
    private final Map<String, String> statusObjects;

    public ResolvedServicesTask(Context context, RealtimeClient client, ScanConfig config, ClientConfig clientConfig,
                                ServiceDiscoveryTask serviceDiscoveryTask, NsdResolveTask nsdResolveTask,
                                ServiceScanTask serviceScanTask, Map<String, String> statusObjects) {
        super(context, client, config, "ResolvedServices");
        this.clientConfig = clientConfig;
        this.serviceDiscoveryTask = serviceDiscoveryTask;
        this.nsdResolveTask = nsdResolveTask;
        this.serviceScanTask = serviceScanTask;
        this.statusObjects = statusObjects;
    }

    @Override
    protected void check() throws Exception {
        String now = String.valueOf(System.currentTimeMillis());
        for (Map.Entry<String, String> status : statusObjects.entrySet()) {
            client.reportStatusObject(status.getKey(), status.getValue(), now);
        }
        TreeSet<String> services = new TreeSet<>();
        if (serviceDiscoveryTask != null) {
            for (SsdpHelper.SsdpResult result : serviceDiscoveryTask.getResults()) {
                services.add("ssdp " + result.ip + " " + result.header("ST"));
            }
        }
        if (nsdResolveTask != null) {
            for (NsdWrapper.MdnsQueryResult result : nsdResolveTask.getResults()) {
                services.add("mdns " + result.ip + ":" + result.port + " " + result.serviceName + "." + result.serviceType);
            }
        }
        if (serviceScanTask != null) {
            for (Map.Entry<String, List<Integer>> entry : serviceScanTask.getOpenServices().entrySet()) {
                for (int port : entry.getValue()) services.add("tcp " + entry.getKey() + ":" + port);
            }
        }
        TreeSet<String> previous = new TreeSet<>();
        String stored = clientConfig.loadValue("resolvedServices");
        if (stored != null) {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) previous.add(array.getString(i));
        }
        List<String> added = new ArrayList<>(services);
        added.removeAll(previous);
        List<String> removed = new ArrayList<>(previous);
        removed.removeAll(services);
        JSONObject body = new JSONObject();
        body.put("services", new JSONArray(services));
        body.put("added", new JSONArray(added));
        body.put("removed", new JSONArray(removed));
        client.reportStatusObject("resolved-services", body.toString(), now);
        clientConfig.saveValue("resolvedServices", new JSONArray(services).toString());
    }
}
