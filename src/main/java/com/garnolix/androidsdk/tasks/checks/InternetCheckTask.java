package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.ConnectivityChecker;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches each connectivity URL of the config and reports status and latency.
 */
public class InternetCheckTask extends CheckTask {

    public InternetCheckTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "InternetCheck");
    }

    @Override
    protected void check() {
        List<ConnectivityChecker.ConnectivityResult> results = new ArrayList<>();
        for (String url : config.getStringList("connectivityUrls")) {
            if (isCancelled()) break;
            results.add(ConnectivityChecker.check(url, timeoutMs()));
        }
        client.reportConnectivityCheck(results);
    }
}
