package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SsdpHelper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UPnP devices on the network, found by an SSDP search at the config's SSDP address.
 */
public class ServiceDiscoveryTask extends CheckTask {

    private final String gateway;
    private volatile List<SsdpHelper.SsdpResult> results = Collections.emptyList();

    public ServiceDiscoveryTask(Context context, RealtimeClient client, ScanConfig config, String gateway) {
        super(context, client, config, "ServiceDiscovery");
        this.gateway = gateway;
    }

    @Override
    protected void check() throws Exception {
        String address = config.getString("ssdpAddress");
        if (address == null) return;
        String target = config.getString("ssdpSearchTarget");
        results = SsdpHelper.search(address, config.getInt("ssdpPort", 1900), target != null ? target : "ssdp:all",
                config.getInt("ssdpWaitMs", 3000));
        client.reportSsdpResults(results, gateway);
    }

    public List<SsdpHelper.SsdpResult> getResults() {
        return new ArrayList<>(results);
    }
}
