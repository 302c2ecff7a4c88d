package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * The fan switch from the dashboard: the tile's two halves (A3), then its screen (B6): fan power,
 * speed, light on and brightness, and the night light, each read back from the stand-in product.
 */
@RunWith(RobolectricTestRunner.class)
public class FanSwitchJobsTest {

    @Test
    public void fanSwitch() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("fan");
        AccessoryDatabase db = AppHarness.standIn(devices.get(0)).product().database();
        // Paired over BLE only (not moved to Wi-Fi): the app reaches it over BLE.
        devices.get(0).getConnection().setBleAllowed(true);
        devices.get(0).getConnection().onInitialized();
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.viewProductTypeTop, 15000);

        // A3: the top half is the fan, the bottom half its light.
        app.tap(R.id.toggleSwitchTop);
        app.idle(1500);
        assertEquals(true, db.find(ProductCatalog.FAN_V2, ProductCatalog.ACTIVE).value());
        assertEquals(false, db.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());
        app.tap(R.id.toggleSwitchBot);
        app.idle(1500);
        assertEquals(true, db.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());

        // B6: the name opens the fan switch screen.
        app.tapTop(R.id.nameTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSmartFan);
        app.waitFor(R.id.segmentedSliderViewProductType, 3000);

        // Speed: the High tap zone writes the High percent, then the Low one the Low percent.
        app.tapTop(R.id.tapZoneHigh);
        app.idle(1500);
        assertEquals(100L, ((Number) db.find(ProductCatalog.FAN_V2, ProductCatalog.ROTATION_SPEED).value()).longValue());
        app.tapTop(R.id.tapZoneLow);
        app.idle(1500);
        assertEquals(33L, ((Number) db.find(ProductCatalog.FAN_V2, ProductCatalog.ROTATION_SPEED).value()).longValue());

        // Power: the fan icon turns the fan off.
        app.tapTop(R.id.segmentedSliderViewProductType);
        app.idle(1500);
        assertEquals(false, db.find(ProductCatalog.FAN_V2, ProductCatalog.ACTIVE).value());

        // Light: a drag of the brightness bar sets the light's brightness.
        ValueSeekBar brightness = (ValueSeekBar) app.top(R.id.brightnessSeekBar);
        brightness.setKeyProgressIncrement(40);
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        app.idle(1500);
        assertEquals(60L, ((Number) db.find(ProductCatalog.LIGHTBULB, ProductCatalog.BRIGHTNESS).value()).longValue());
        // The light icon turns the light off.
        app.tapTop(R.id.viewProductTypeLight);
        app.idle(1500);
        assertEquals(false, db.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());

        // Night light: the switch turns it on.
        app.tapTop(R.id.nightLightSwitch);
        app.idle(1500);
        assertEquals(true, db.services(ProductCatalog.LIGHTBULB).get(1).find(ProductCatalog.ON).value());
        View ring = app.top(R.id.purpleRingImageViewLight);
        assertEquals(0f, ring.getAlpha(), 0.01f);

        // Schedules tab: one the fan holds (fan on at medium speed, 2, every day at noon) reads Med.
        MessageBufferPacker schedule = MessagePack.newDefaultBufferPacker();
        schedule.packArrayHeader(2).packMapHeader(4).packInt(1).packInt(0xB0).packInt(2).packBoolean(true).packInt(3).packString("12:00").packInt(4).packInt(0x7F);
        schedule.packMapHeader(4).packInt(1).packInt(0x1D).packInt(2).packInt(2).packInt(3).packString("12:00").packInt(4).packInt(0x7F);
        db.set(db.find(ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE), schedule.toByteArray());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        ViewGroup tabs = (ViewGroup) app.waitFor(R.id.tabLayout, 8000);
        Thread.sleep(250);
        tabs.getChildAt(2).performClick();
        String shown = app.awaitValue(app::shownTexts, texts -> texts.contains(" | "));
        assertTrue(shown, shown.contains("On | Med"));
    }
}
