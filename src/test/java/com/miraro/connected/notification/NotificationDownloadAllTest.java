package com.miraro.connected.notification;

import static org.junit.Assert.assertEquals;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.dashboard.notifications.FragmentDashboardNotification;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductFirmware;

/** N3: the alerts' overflow Download All Updates sends the app's firmware to the product with an update; the menu closes over the alerts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDownloadAllTest {

    @Test
    public void downloadAllUpdates() throws Exception {
        NotificationJobsTest jobs = new NotificationJobsTest();
        AppHarness app = jobs.app;
        List<AbstractDevice> devices = NotificationJobsTest.homeWithWifiSwitch(app);
        ProductFirmware sw = AppHarness.standIn(devices.get(0));
        NotificationJobsTest.await(app, 10000, () -> devices.get(0).getConnection().isFirmwareUpdateAvailable());
        jobs.openAlerts();
        app.tapTop(R.id.overflowButton);
        app.tapText("Download All Updates");
        NotificationJobsTest.await(app, 30000, () -> "2.0.0".equals(sw.externalFirmware()));
        assertEquals(FragmentDashboardNotification.class, NavigationController.getInstance().getCurrentFragment().getClass());
    }
}
