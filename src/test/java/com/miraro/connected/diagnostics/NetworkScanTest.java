package com.miraro.connected.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.settings.SettingsDrawerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Support › Network diagnostics: with no Wi-Fi the scan fails; on Wi-Fi a quick scan runs against the diagnostics service and completes with the user's code. */
@RunWith(RobolectricTestRunner.class)
public class NetworkScanTest {

    @Test
    public void quickScanNeedsWifiThenCompletesWithTheUsersCode() throws Exception {
        SettingsDrawerTest.startCloud();
        SettingsDrawerTest.saveEmptyHome();
        AppHarness app = new AppHarness();
        app.launch();
        app.idle(2000);
        SettingsDrawerTest.openFromDrawer(app, R.id.supportRelativeLayout);
        app.tapTop(R.id.networkDiagTextView);
        Thread.sleep(250);

        // No Wi-Fi connection: the error dialog, and the landing screen again.
        app.tap(R.id.quickScanTextView);
        app.idle(1000);
        assertEquals("Error no Wi-Fi", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(500);
        assertFalse(app.main.get().findViewById(R.id.completeFrame).isShown());

        // On Wi-Fi (this machine's loopback is the phone's address, gateway and DNS server).
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = dhcp.dns1 = 0x0100007f;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        app.tap(R.id.quickScanTextView);
        long t0 = System.currentTimeMillis();
        while (!app.main.get().findViewById(R.id.completeFrame).isShown() && System.currentTimeMillis() - t0 < 50000) {
            app.idle(200);
            Thread.sleep(100);
        }
        assertTrue(app.shownTexts(), app.shownTexts().contains("Scan complete."));
        String code = (String) DeviceRegistry.getInstance().getSetting(DeviceRegistry.SettingKey.WifiDiagCode);
        assertTrue(code, code.matches("[A-Z0-9]{3}-[A-Z0-9]{3}-[A-Z0-9]{3}"));
        assertEquals("My code: " + code, ((TextView) app.main.get().findViewById(R.id.myCodeTextView)).getText().toString());
        String analysis = AppHarness.garnoLix().getLatestAnalysisId();
        assertNotNull(analysis);
        assertFalse(AppHarness.garnoLix().commands(analysis).isEmpty());
    }
}
