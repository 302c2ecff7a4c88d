package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.helpers.DnsMessage;
import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sweeps the Wi-Fi subnet for live hosts and reports them with their reverse-DNS names, asked
 * of the network's first DNS server (or the config's).
 */
public class HostDiscoveryTask extends CheckTask {

    public HostDiscoveryTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "HostDiscovery");
    }

    @Override
    protected void check() {
        NetworkInfo2 network = NetworkInfo2.getInstance(context);
        List<String> hosts = DeviceScanner.subnetHosts(network.ipAddress, network.netmask, config.getInt("hostDiscoveryMaxHosts", 254));
        List<Integer> ports = config.getIntList("hostDiscoveryPorts", 80, 443, 22);
        List<String> servers = config.getStringList("dnsServers");
        if (servers.isEmpty()) servers = network.dnsServerList;
        Map<String, List<String>> names = new LinkedHashMap<>();
        for (DeviceScanner.ScanResult result : DeviceScanner.scan(hosts, ports, config.getInt("hostDiscoveryTimeoutMs", 500))) {
            if (isCancelled()) return;
            if (!result.alive) continue;
            client.onDeviceScanResult(result);
            List<String> hostNames = new ArrayList<>();
            if (!servers.isEmpty()) {
                String[] server = DnsMessage.splitServer(servers.get(0));
                try {
                    DnsMessage answer = DnsMessage.exchange(server[0], Integer.parseInt(server[1]), DnsMessage.reverseName(result.ip),
                            DnsMessage.TYPE_PTR, timeoutMs());
                    for (DnsMessage.Record record : answer != null ? answer.answers : new ArrayList<DnsMessage.Record>()) {
                        if (record.type == DnsMessage.TYPE_PTR) hostNames.add(record.data);
                    }
                } catch (Exception ignored) {
                }
            }
            names.put(result.ip, hostNames);
        }
        client.reportIpToHostname(names);
    }
}
