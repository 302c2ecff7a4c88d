package com.miraro.connected.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import standin.product.ProductCatalog;

/**
 * Schedules tab: create an on schedule for a switch (day and time), written to the stand-in switch,
 * then shown in the home's schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCreateTest {

    @Test
    public void onScheduleIsWrittenToTheProductAndListed() throws Exception {
        AbstractDevice product = AppHarness.pairIntoHome("switch").get(0);
        // Paired over BLE only (not moved to Wi-Fi): let the app read it over BLE, as after it initializes.
        product.getConnection().setBleAllowed(true);
        product.getConnection().onInitialized();
        AppHarness h = new AppHarness();
        h.launch();
        ViewGroup tabs = (ViewGroup) h.waitFor(R.id.tabLayout, 15000);
        Thread.sleep(250);
        tabs.getChildAt(2).performClick();
        h.idle(1000);
        Thread.sleep(250);
        h.tapTop(R.id.floatingActionButton);
        Thread.sleep(250);
        h.tapTop(R.id.cellLinearLayout);
        h.tapTop(R.id.onLinearLayout);
        Thread.sleep(250);
        h.tapTop(R.id.rightOptionText);

        // Days: today is preselected; the time is now.
        Thread.sleep(250);
        h.tapTop(R.id.rightOptionText);
        h.idle(3000);

        // The product holds one entry: switch on (true) on today's day, as the app's schedule says.
        byte[] written = (byte[]) AppHarness.standIn(product).product().database().find(ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE).value();
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(written);
        assertEquals(1, unpacker.unpackArrayHeader());
        Map<Integer, Object> entry = new HashMap<>();
        for (int i = unpacker.unpackMapHeader(); i > 0; i--) {
            entry.put(unpacker.unpackInt(), unpacker.unpackValue().toString());
        }
        assertEquals("true", entry.get(2));
        ScheduleManager.Schedule schedule = product.getScheduleManager().filterActive(product, false).get(0);
        assertEquals(1, product.getScheduleManager().filterActive(product, false).size());
        assertTrue(schedule.hasDay(ScheduleManager.Day.today()));
        String shown = h.shownTexts();
        assertTrue(shown, shown.contains(product.getCustomNameLiveData().getValue()) && shown.contains(h.main.get().getString(R.string.on)));
    }
}
