package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.net.InetAddress;

/**
 * Resolves the config's host names with the system resolver and reports each answer.
 */
public class DnsLookupTask extends CheckTask {

    private volatile Pair<Double, Double> result;

    public DnsLookupTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "DnsLookup");
    }

    @Override
    protected void check() {
        double totalMs = 0;
        int lookups = 0;
        int resolved = 0;
        for (String host : config.getStringList("dnsHostnames")) {
            if (isCancelled()) break;
            long start = System.nanoTime();
            String answer;
            try {
                StringBuilder sb = new StringBuilder();
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(address.getHostAddress());
                }
                answer = sb.toString();
                resolved++;
            } catch (Exception e) {
                answer = "error: " + e.getMessage();
            }
            totalMs += (System.nanoTime() - start) / 1e6;
            lookups++;
            client.reportDnsResult(host, answer, null, null);
        }
        result = Pair.create(lookups > 0 ? totalMs / lookups : 0.0, lookups > 0 ? (double) resolved / lookups : 0.0);
    }

    /**
     * (mean lookup time in ms, share of names resolved), or null before the task ran.
     */
    public Pair<Double, Double> getResult() {
        return result;
    }
}
