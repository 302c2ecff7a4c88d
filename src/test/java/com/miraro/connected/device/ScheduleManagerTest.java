package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.colors.ProductType;

import com.miraro.connected.device.ScheduleManager.Day;
import com.miraro.connected.device.ScheduleManager.Schedule;
import com.miraro.connected.device.ScheduleManager.ScheduleAttribute;
import com.miraro.connected.main.ActivityMain;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {

    private TimeZone savedZone;

    @Before
    public void setUp() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        Field ref = ActivityMain.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        ref.set(null, new WeakReference<Context>(main));
        // The app's device manager (and with it the GoIP manager) starts with the main activity.
        DeviceManager.init();
        // Schedules travel in UTC: a zone with a half-hour offset moves times and days.
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static Map<Long, Schedule> roundTrip(boolean msgPack) {
        RecordingProductDevice device = new RecordingProductDevice("AA:00:00:00:00:09", ProductType.Dimmer, msgPack);
        ScheduleManager manager = new ScheduleManager(device);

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
        assertNotNull(device.lastWrite);
        assertTrue(msgPack ? device.lastWrite instanceof byte[] : device.lastWrite instanceof String);

        // What the product sends back is what was written; it replaces the schedules held.
        manager.clearSchedules();
        manager.onCharacteristicChanged(true, null, device.lastWrite);
        manager.restoreBackup();

        Map<Long, Schedule> byTime = new HashMap<>();
        for (List<ScheduleManager.WindowedEntry> day : manager.getDayGroups(2)) {
            for (ScheduleManager.WindowedEntry entry : day) {
                byTime.put(entry.getSchedule().getTimeMillis(), entry.getSchedule());
            }
        }
        return byTime;
    }

    @Test
    public void schedulesSurviveEncodingAndDecodingInBothFormats() {
        for (boolean msgPack : new boolean[] {true, false}) {
            Map<Long, Schedule> byTime = roundTrip(msgPack);
            assertEquals(2, byTime.size());

            Schedule morning = byTime.get((7 * 60 + 30) * 60_000L);
            assertEquals(Day.Monday.getBit() | Day.Wednesday.getBit(), morning.getDayMask());
            assertEquals(Boolean.TRUE, morning.getBoolean(ScheduleAttribute.Switch));
            assertEquals(Integer.valueOf(80), morning.getInteger(ScheduleAttribute.Brightness));

            // 01:15 here is the evening before in UTC, on Saturday, and comes back on Sunday.
            Schedule night = byTime.get((60 + 15) * 60_000L);
            assertEquals(Day.Sunday.getBit(), night.getDayMask());
            assertEquals(Boolean.FALSE, night.getBoolean(ScheduleAttribute.Switch));
        }
    }
}
