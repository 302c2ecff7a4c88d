package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miraro.connected.AppHarness;
import com.miraro.connected.device.ScheduleManager.Day;
import com.miraro.connected.device.ScheduleManager.Schedule;
import com.miraro.connected.device.ScheduleManager.ScheduleAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        // Schedules travel in UTC: a zone with a half-hour offset moves times and days.
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The product's entries as "time days" (keys 3 and 4) -> value (key 2). */
    private static Map<String, String> held(AccessoryDatabase db) throws Exception {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker((byte[]) db.find(ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE).value());
        Map<String, String> entries = new HashMap<>();
        for (int n = unpacker.unpackArrayHeader(); n > 0; n--) {
            Map<Integer, String> entry = new HashMap<>();
            for (int i = unpacker.unpackMapHeader(); i > 0; i--) {
                int key = unpacker.unpackInt();
                entry.put(key, unpacker.unpackValue().toString());
            }
            entries.merge(entry.get(3) + " " + entry.get(4), entry.get(2), (a, b) -> a + "," + b);
        }
        return entries;
    }

    @Test
    public void schedulesReachTheProductInUtcAndComeBackInLocalTime() throws Exception {
        AbstractDevice dimmer = AppHarness.pairIntoHome("dimmer").get(0);
        AccessoryDatabase db = AppHarness.standIn(dimmer).product().database();
        // Reached over BLE.
        dimmer.getConnection().setBleAllowed(true);
        dimmer.getConnection().onInitialized();
        ScheduleManager manager = dimmer.getScheduleManager();
        // Its firmware (read after pairing) takes MessagePack schedules.
        await(() -> dimmer.getConnection().hasFeature(ProductDevice.FirmwareFeature.MessagePackSchedule));

        Schedule morning = new Schedule();
        morning.setTime(7, 30, 0);
        morning.setDayMask(Day.Monday.getBit() | Day.Wednesday.getBit());
        morning.setAttribute(ScheduleAttribute.Switch, true);
        morning.setAttribute(ScheduleAttribute.Brightness, 80);
        manager.addOrMerge(morning);
        Schedule night = new Schedule();
        night.setTime(1, 15, 0);
        night.setDayMask(Day.Sunday.getBit());
        night.setAttribute(ScheduleAttribute.Switch, false);
        manager.addOrMerge(night);
        manager.writeSchedule();

        // 07:30 here is 02:00 UTC; 01:15 on Sunday here is 19:45 UTC on Saturday.
        await(() -> {
            try {
                return held(db).size() == 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Map<String, String> held = held(db);
        assertEquals(held.toString(), 2, held.get("02:00:00 " + (Day.Monday.getBit() | Day.Wednesday.getBit())).split(",").length);
        assertEquals(held.toString(), "false", held.get("19:45:00 " + Day.Saturday.getBit()));

        // Forgotten here, then read from the product when the link comes back.
        manager.clearSchedules();
        AppHarness.standIn(dimmer).ble().dropConnection();
        Map<Long, Schedule> byTime = new HashMap<>();
        await(() -> {
            byTime.clear();
            for (List<ScheduleManager.WindowedEntry> day : manager.getDayGroups(2)) {
                for (ScheduleManager.WindowedEntry entry : day) {
                    byTime.put(entry.getSchedule().getTimeMillis(), entry.getSchedule());
                }
            }
            return byTime.size() == 2;
        });
        Schedule readMorning = byTime.get((7 * 60 + 30) * 60_000L);
        assertEquals(Day.Monday.getBit() | Day.Wednesday.getBit(), readMorning.getDayMask());
        assertEquals(Boolean.TRUE, readMorning.getBoolean(ScheduleAttribute.Switch));
        assertEquals(Integer.valueOf(80), readMorning.getInteger(ScheduleAttribute.Brightness));
        Schedule readNight = byTime.get((60 + 15) * 60_000L);
        assertEquals(Day.Sunday.getBit(), readNight.getDayMask());
        assertEquals(Boolean.FALSE, readNight.getBoolean(ScheduleAttribute.Switch));
    }
}
