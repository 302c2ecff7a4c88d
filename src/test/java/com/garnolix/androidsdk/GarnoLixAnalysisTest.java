package com.garnolix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garnolix.androidsdk.config.ClientConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.cloud.CloudServer;
import standin.cloud.GarnoLixStandIn;

/**
 * A quick analysis against the diagnostics stand-in on 127.0.0.1, with the phone's Wi-Fi set to
 * the loopback network: the service's report is computed from what the checks measured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarnoLixAnalysisTest {

    private CloudServer server;
    private GarnoLixStandIn standIn;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0);
        standIn = new GarnoLixStandIn(server);
        server.start();
        System.setProperty(ClientConfig.API_URL_PROPERTY, standIn.getApiUrl());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, little-endian as Android keeps it
        dhcp.gateway = 0x0100007f;
        dhcp.dns1 = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LoopbackNet");
        shadowOf(info).setRssi(-48);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        System.clearProperty(ClientConfig.API_URL_PROPERTY);
        standIn.close();
        server.stop();
    }

    @Test
    public void quickAnalysisReportsWhatTheChecksMeasured() throws Exception {
        final List<String> events = new ArrayList<>();
        GarnoLixAnalysisHandler handler = new GarnoLixAnalysisHandler() {
            public void onAnalysisStarted() { events.add("started"); }
            public void onAnalysisProgress(float progress, int seconds) { }
            public void onAnalysisComplete() { events.add("complete"); }
            public void onDataPersisted() { events.add("persisted"); }
            public void onErrorAnalysisAlreadyRunning() { events.add("error"); }
            public void onErrorInvalidApiKey() { events.add("error"); }
            public void onErrorNoInternetConnection() { events.add("error"); }
            public void onErrorNoWifi() { events.add("error"); }
            public boolean onLocationServicesDisabled() { return false; }
            public boolean onMissingLocationPermission() { return false; }
            public void onWarningBatterySaverOn() { events.add("error"); }
        };
        GarnoLixApi api = GarnoLixApi.getInstance(RuntimeEnvironment.getApplication(), "YOUR_GARNOLIX_API_KEY");
        api.setUsername("WD-1234");
        api.runQuickAnalysis(handler);
        long end = System.currentTimeMillis() + 60000;
        while (!events.contains("persisted") && !events.contains("error") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(events.toString(), events.contains("started") && events.contains("complete") && events.contains("persisted"));

        String analysisId = standIn.getLatestAnalysisId();
        assertNotNull(analysisId);
        JSONObject report = standIn.report(analysisId);
        assertTrue(report.toString(), report.getBoolean("complete"));
        // DNS straight to the stand-in's resolver: one name exists, the other does not.
        assertEquals("127.0.0.1", report.getJSONObject("dns").getJSONArray("diagnostics.standin.test").getString(0));
        assertEquals("rcode 3", report.getJSONObject("dns").getString("missing.invalid"));
        // Ports the service opened for the test were reached and echoed.
        assertEquals(2, report.getJSONArray("tcpPortsOpen").length());
        assertEquals(3478, report.getJSONArray("udpPortsOpen").getInt(0));
        assertEquals("1/1", report.getString("connectivityReachable"));
        assertEquals(0, report.getInt("pingLossPercent"));
        JSONObject commands = report.getJSONObject("commands");
        for (String command : new String[]{"dns-result", "wifi-information-result", "ssdp-query-result", "upnp-command-result",
                "arp-cache-result", "hnap-results", "http-result", "status-object-result"}) {
            assertTrue(command, commands.has(command));
        }
        // The quick scan left out the long-running checks.
        assertFalse(commands.has("speed-test-result"));
        assertEquals("WD-1234", standIn.client(new ClientConfig(RuntimeEnvironment.getApplication()).loadUserId().toString()).getJSONObject("properties").getString("username"));
    }
}
