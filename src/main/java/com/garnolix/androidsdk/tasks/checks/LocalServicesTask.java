package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.HttpFetcher;
import com.garnolix.androidsdk.helpers.SsdpHelper;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the UPnP internet gateway device by SSDP and reports the device description each one
 * serves at its LOCATION.
 */
public class LocalServicesTask extends CheckTask {

    public LocalServicesTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "LocalServices");
    }

    @Override
    protected void check() throws Exception {
        String address = config.getString("ssdpAddress");
        if (address == null) return;
        String target = config.getString("upnpSearchTarget");
        Set<String> locations = new LinkedHashSet<>();
        for (SsdpHelper.SsdpResult result : SsdpHelper.search(address, config.getInt("ssdpPort", 1900),
                target != null ? target : "urn:schemas-upnp-org:device:InternetGatewayDevice:1", config.getInt("ssdpWaitMs", 3000))) {
            String location = result.header("LOCATION");
            if (location != null) locations.add(location);
        }
        for (String location : locations) {
            if (isCancelled()) break;
            String response;
            try {
                HttpFetcher.HttpResult description = HttpFetcher.fetch(location, timeoutMs());
                response = description.resultCode + "\n" + description.body;
            } catch (Exception e) {
                response = "error: " + e;
            }
            client.reportUpnpCommand("GET " + location, response, System.currentTimeMillis());
        }
    }
}
