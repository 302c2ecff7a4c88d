package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the services the discovery task found and reports each one.
 */
public class NsdResolveTask extends CheckTask {

    private NsdDiscoveryTask discoveryTask;
    private final List<NsdWrapper.MdnsQueryResult> results = new ArrayList<>();

    public NsdResolveTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "NsdResolve");
    }

    public void setDiscoveryTask(NsdDiscoveryTask discoveryTask) {
        this.discoveryTask = discoveryTask;
    }

    @Override
    protected void check() throws Exception {
        String address = config.getString("mdnsAddress");
        if (discoveryTask == null || address == null) return;
        for (String[] service : discoveryTask.getServices()) {
            if (isCancelled()) break;
            NsdWrapper.MdnsQueryResult result = NsdWrapper.resolve(address, config.getInt("mdnsPort", 5353), service[0], service[1],
                    config.getInt("mdnsWaitMs", 1500));
            if (result != null) {
                synchronized (results) {
                    results.add(result);
                }
                client.reportMdnsQuery(result);
            }
        }
    }

    public List<NsdWrapper.MdnsQueryResult> getResults() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }
}
