package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.DeviceScanner;
import com.garnolix.androidsdk.protocol.RealtimeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A burst of TCP pings to the gateway; each round trip in ms, -1 for no answer.
 */
public class DirectPingTask extends CheckTask {

    private static final int COUNT = 10;

    private final String gateway;

    public DirectPingTask(Context context, RealtimeClient client, String gateway) {
        super(context, client, null, "DirectPing");
        this.gateway = gateway;
    }

    @Override
    protected void check() throws InterruptedException {
        List<Integer> results = new ArrayList<>();
        for (int i = 0; i < COUNT && !isCancelled(); i++) {
            results.add(DeviceScanner.tcpPing(gateway, 80, timeoutMs()));
            Thread.sleep(100);
        }
        client.reportPingBlaster(gateway, true, results);
    }
}
