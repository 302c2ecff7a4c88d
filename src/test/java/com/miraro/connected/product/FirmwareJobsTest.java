package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.NavigationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductFirmware;

/**
 * C7: Edit product › Firmware of a switch on Wi-Fi whose radio firmware is older than the app's:
 * update sends the bundled image over the air; the product runs it and the open Firmware screen then
 * says up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    @Test
    public void updateFirmware() throws Exception {
        System.setProperty("standin.products.firmware", "2.0.0");
        System.setProperty("standin.products.externalFirmware", "1.9.1");
        AppHarness.startStandIns();
        AbstractDevice device = AppHarness.pairIntoHome("switch").get(0);
        AppHarness.joinWifi(device);
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AppHarness.awaitWifi(device);
        ProductFirmware standIn = AppHarness.standIn(device);
        app.tapText(device.getName());
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);

        app.tapTop(R.id.firmwareRelativeLayout);
        assertEquals(app.main.get().getString(R.string.firmware_update_available_title), ((TextView) app.top(R.id.titleTextView)).getText().toString());
        app.tapTop(R.id.updateFirmwareLinearLayout);
        for (int i = 0; i < 150 && !"2.0.0".equals(standIn.externalFirmware()); i++) {
            app.idle(200);
            Thread.sleep(100);
        }
        assertEquals("2.0.0", standIn.externalFirmware());
        // The open screen hears the update finish and says up to date.
        TextView title = (TextView) app.top(R.id.titleTextView);
        String upToDate = app.main.get().getString(R.string.firmware_up_to_date_title);
        for (int i = 0; i < 50 && !upToDate.equals(title.getText().toString()); i++) {
            app.idle(200);
            Thread.sleep(100);
        }
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentFirmware);
        assertEquals(upToDate, title.getText().toString());
    }
}
