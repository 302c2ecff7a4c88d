package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SpeedTester;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

/**
 * Download and upload speed against the config's speed-test URL.
 */
public class SpeedTestTask extends CheckTask {

    private final SpeedTester tester = new SpeedTester();

    public SpeedTestTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, config, "SpeedTest");
    }

    @Override
    protected void check() throws Exception {
        String url = config.getString("speedTestUrl");
        if (url == null) return;
        client.reportSpeedTest(tester.run(url, config.getInt("speedTestBytes", 4 * 1024 * 1024), Math.max(timeoutMs(), 10000)));
    }

    @Override
    protected void onCancel() {
        tester.cancel();
    }

    /**
     * Drops any transfer still open.
     */
    public void cleanup() {
        tester.cancel();
    }
}
