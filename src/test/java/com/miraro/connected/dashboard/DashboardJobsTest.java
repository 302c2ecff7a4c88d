package com.miraro.connected.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.FragmentEditRoom;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentSwitch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * A home with a switch: the dashboard shows its room and tile (A1), the tile's thumbnail turns it
 * on (A2), its name opens its screen (A5), the room header opens the room editor (A7).
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @Test
    public void dashboard() throws Exception {
        AppHarness app = new AppHarness();
        List<AbstractDevice> devices = app.launchOnBle("switch");
        AccessoryDatabase db = AppHarness.standIn(devices.get(0)).product().database();
        String shown = app.shownTexts();
        assertTrue(shown, shown.contains(AppHarness.ROOM) && shown.contains(devices.get(0).getName()));

        app.tap(R.id.thumbnailImageView);
        app.idle(1500);
        assertEquals(true, db.find(ProductCatalog.SWITCH, ProductCatalog.ON).value());

        app.tapTop(R.id.nameTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSwitch);
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(500);

        app.tapTop(R.id.roomNameTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditRoom);
    }
}
