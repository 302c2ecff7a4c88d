package com.miraro.connected.schedule;

import static com.miraro.connected.thermostat.ThermostatControlTest.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dashboard.ScheduleDayOfWeekView;
import app.dashboard.ScheduleTimeEntriesView;
import app.screen.BaseScreen;

import com.cyritro.ui.focusable.NumberPickerView;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.main.FragmentScheduleEdit;
import com.miraro.connected.main.FragmentScheduleCreated;
import com.miraro.connected.main.NavigationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.product.ProductCatalog;

/**
 * Schedules tab: D2 create a switch's on schedule for today (written to the stand-in switch); D1 the day filter of the overflow menu, D4 edit what
 * (on to off), D5 edit when (every day, new minute), D6 delete the entry; each edit read back from
 * the stand-in switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEditTest {

    /** The entries the product holds: key 2 value, 3 time, 4 day mask. */
    static List<Map<Integer, String>> entries(AbstractDevice device) throws Exception {
        byte[] written = (byte[]) AppHarness.standIn(device).product().database().find(ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE).value();
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(written);
        List<Map<Integer, String>> list = new ArrayList<>();
        for (int n = unpacker.unpackArrayHeader(); n > 0; n--) {
            Map<Integer, String> entry = new HashMap<>();
            for (int i = unpacker.unpackMapHeader(); i > 0; i--) {
                entry.put(unpacker.unpackInt(), unpacker.unpackValue().toString());
            }
            list.add(entry);
        }
        return list;
    }

    /** A touch (down, up) on the view, as the day buttons take. */
    static void press(AppHarness h, int id) {
        View view = h.top(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        h.idle(500);
    }

    /** Taps the save and returns the entry that it left in the app's list, read before the looper runs on. */
    public static ScheduleManager.Schedule save(AppHarness h, AbstractDevice product) throws InterruptedException {
        Thread.sleep(250);
        h.top(R.id.rightOptionText).performClick();
        return product.getScheduleManager().filterActive(product, false).get(0);
    }

    /**
     * Waits until the product's report of the last write (delivered 1.5 s of wall-clock time after
     * its answer) has replaced the entry that the save left in the app's list.
     */
    public static void awaitReport(AppHarness h, AbstractDevice product, ScheduleManager.Schedule left) throws Exception {
        List<ScheduleManager.Schedule> held = h.awaitValue(() -> product.getScheduleManager().filterActive(product, false),
                now -> now.stream().noneMatch(entry -> entry == left));
        assertTrue("no report of the write reached the app", held.stream().noneMatch(entry -> entry == left));
    }

    private static void filter(AppHarness h, int rowId) throws InterruptedException {
        h.tapTop(R.id.overflowButton);
        h.tapTop(rowId);
        h.idle(500);
    }

    /** The schedules list: its day headers, then "|" and the number of entry rows. */
    private static String listed(AppHarness h) {
        List<View> views = new ArrayList<>();
        collect(h.top(R.id.schedulesRecyclerView), views);
        StringBuilder days = new StringBuilder();
        int rows = 0;
        for (View v : views) {
            if (v instanceof ScheduleDayOfWeekView) {
                days.append(((TextView) v.findViewById(R.id.dayOfWeekTextView)).getText());
            } else if (v instanceof ScheduleTimeEntriesView) {
                rows++;
            }
        }
        return days + "|" + rows;
    }

    private static String listedNames(AppHarness h) {
        List<View> views = new ArrayList<>();
        collect(h.top(R.id.schedulesRecyclerView), views);
        StringBuilder names = new StringBuilder();
        for (View v : views) {
            if (v.getId() == R.id.productTextView) {
                names.append(((TextView) v).getText()).append('\n');
            }
        }
        return names.toString();
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void filterEditWhatWhenAndDelete() throws Exception {
        AbstractDevice product = AppHarness.pairIntoHome("switch").get(0);
        product.getConnection().setBleAllowed(true);
        product.getConnection().onInitialized();
        AppHarness h = new AppHarness();
        h.launch();
        ViewGroup tabs = (ViewGroup) h.waitFor(R.id.tabLayout, 15000);
        Thread.sleep(250);
        tabs.getChildAt(2).performClick();
        h.idle(1000);
        // D2: an on schedule for today, now.
        h.tapTop(R.id.floatingActionButton);
        h.tapTop(R.id.cellLinearLayout);
        h.tapTop(R.id.onLinearLayout);
        h.tapTop(R.id.rightOptionText);
        ScheduleManager.Schedule left = save(h, product);
        h.idle(3800);
        assertEquals(1, entries(product).size());
        assertEquals("true", entries(product).get(0).get(2));
        assertTrue(product.getScheduleManager().filterActive(product, false).get(0).hasDay(ScheduleManager.Day.today()));
        // The confirmation opens once the app has the switch's answer.
        assertTrue(h.awaitValue(() -> NavigationController.getInstance().getCurrentFragment(), FragmentScheduleCreated.class::isInstance) instanceof FragmentScheduleCreated);
        Thread.sleep(250);
        h.tapTop(R.id.rightOptionText);
        awaitReport(h, product, left);
        String name = product.getCustomNameLiveData().getValue();

        // D1: a day other than today shows no entry; today's day shows it under its name.
        ScheduleManager.Day today = ScheduleManager.Day.today();
        int[] rows = {R.id.mondayRelativeLayout, R.id.tuesdayRelativeLayout, R.id.wednesdayRelativeLayout, R.id.thursdayRelativeLayout,
                R.id.fridayRelativeLayout, R.id.saturdayRelativeLayout, R.id.sundayRelativeLayout};
        ScheduleManager.Day[] days = {ScheduleManager.Day.Monday, ScheduleManager.Day.Tuesday, ScheduleManager.Day.Wednesday,
                ScheduleManager.Day.Thursday, ScheduleManager.Day.Friday, ScheduleManager.Day.Saturday, ScheduleManager.Day.Sunday};
        int todayIndex = java.util.Arrays.asList(days).indexOf(today);
        filter(h, rows[(todayIndex + 1) % 7]);
        assertEquals(days[(todayIndex + 1) % 7].getFullName() + "|0", listed(h));
        filter(h, rows[todayIndex]);
        assertEquals(today.getFullName() + "|1", listed(h));
        assertTrue(listedNames(h).contains(name));

        // D4: the entry -> edit what -> off -> save.
        h.tapTop(R.id.timeEntriesLinearLayout);
        ViewGroup rowsOfEdit = (ViewGroup) h.top(R.id.timeEntriesLinearLayout);
        Thread.sleep(250);
        rowsOfEdit.getChildAt(0).findViewById(R.id.clickableHeaderTextView).performClick();
        h.idle(800);
        h.tapTop(R.id.offLinearLayout);
        left = save(h, product);
        h.idle(2800);
        assertEquals("false", h.awaitValue(() -> entries(product), saved -> "false".equals(saved.get(0).get(2))).get(0).get(2));
        // The edit screens close once the app has the switch's answer (the write may reach it sooner).
        Callable<BaseScreen> screen = () -> NavigationController.getInstance().getCurrentFragment();
        BaseScreen shown = h.awaitValue(screen, FragmentScheduleEdit.class::isInstance);
        assertTrue(String.valueOf(shown), shown instanceof FragmentScheduleEdit);
        awaitReport(h, product, left);

        // D5: the entry opened afresh -> edit when -> every day, minute changed -> save.
        // Back to the schedules list, then the entry's row: the edit screen holds the list's current entry.
        back(h);
        h.tapTop(R.id.timeEntriesLinearLayout);
        h.tapTop(R.id.clickableHeaderTextView);
        press(h, R.id.allRelativeLayout);
        NumberPickerView minutes = (NumberPickerView) h.top(R.id.minutesNumberPicker);
        int minute = (minutes.getValue() + 1) % 60;
        minutes.findViewById(R.id.incrementButton).performClick();
        // At 12 PM (noon), as set on the hour and AM/PM pickers of a 12-hour clock.
        ((NumberPickerView) h.top(R.id.hourNumberPicker)).setValue(12);
        ((NumberPickerView) h.top(R.id.amPmNumberPicker)).setValue(1);
        left = save(h, product);
        h.idle(2800);
        Map<Integer, String> entry = h.awaitValue(() -> entries(product),
                saved -> String.valueOf(ScheduleManager.Day.allDaysMask).equals(saved.get(0).get(4))).get(0);
        assertEquals(String.valueOf(ScheduleManager.Day.allDaysMask), entry.get(4));
        assertEquals(String.format("%02d", minute), entry.get(3).split(":")[1]);
        assertEquals(entries(product).toString(), "false", entry.get(2));
        shown = h.awaitValue(screen, FragmentScheduleEdit.class::isInstance);
        assertTrue(String.valueOf(shown), shown instanceof FragmentScheduleEdit);
        assertEquals("12:" + String.format("%02d", minute) + " PM", ((TextView) h.top(R.id.scheduleTimeTextView)).getText().toString());
        awaitReport(h, product, left);
        Thread.sleep(250);

        // D6: delete -> confirm: the product holds no entry.
        h.tapTop(R.id.deleteScheduleTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        h.idle(2000);
        assertEquals(0, h.awaitValue(() -> entries(product), List::isEmpty).size());
        assertEquals(0, product.getScheduleManager().filterActive(product, false).size());
    }
}
