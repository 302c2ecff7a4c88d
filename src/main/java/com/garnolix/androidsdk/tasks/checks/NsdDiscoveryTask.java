package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Browses the config's mDNS service types from this device's address.
 */
public class NsdDiscoveryTask extends CheckTask {

    private final String ip;
    private final List<String[]> services = new ArrayList<>();

    public NsdDiscoveryTask(Context context, RealtimeClient client, String ip, ScanConfig config) {
        super(context, client, config, "NsdDiscovery");
        this.ip = ip;
    }

    @Override
    protected void check() throws Exception {
        String address = config.getString("mdnsAddress");
        if (address == null) return;
        for (String type : config.getStringList("mdnsServiceTypes")) {
            if (isCancelled()) break;
            for (String instance : NsdWrapper.browse(ip, address, config.getInt("mdnsPort", 5353), type, config.getInt("mdnsWaitMs", 1500))) {
                synchronized (services) {
                    services.add(new String[]{instance, type});
                }
            }
        }
    }

    /**
     * Pairs of (instance name, service type).
     */
    public List<String[]> getServices() {
        synchronized (services) {
            return new ArrayList<>(services);
        }
    }
}
