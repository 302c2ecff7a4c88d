package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.ServerInfo;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies the gateway's web server over HNAP on its HTTP port.
 */
public class GatewayTask extends CheckTask {

    private final String gateway;

    public GatewayTask(Context context, RealtimeClient client, ScanConfig config, String gateway) {
        super(context, client, config, "Gateway");
        this.gateway = gateway;
    }

    @Override
    protected void check() {
        List<ServerInfo.HnapResult> results = new ArrayList<>();
        results.add(ServerInfo.probeHnap(gateway, config.getInt("gatewayHttpPort", 80), timeoutMs()));
        client.reportHnapResults(gateway, results);
    }
}
