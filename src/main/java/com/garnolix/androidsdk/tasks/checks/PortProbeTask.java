package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.HttpFetcher;
import com.garnolix.androidsdk.protocol.RealtimeClient;

/**
 * Probes one port of the gateway: its web page when the port is open, else the failure.
 */
public class PortProbeTask extends CheckTask {

    private final String gateway;
    private final int port;

    public PortProbeTask(Context context, RealtimeClient client, String gateway, int port) {
        super(context, client, null, "PortProbe");
        this.gateway = gateway;
        this.port = port;
    }

    @Override
    protected void check() {
        HttpFetcher.HttpResult result;
        try {
            result = HttpFetcher.fetch("http://" + gateway + ":" + port + "/", timeoutMs());
        } catch (Exception e) {
            result = HttpFetcher.failure(gateway, e);
        }
        client.reportHttpResult(result);
    }
}
