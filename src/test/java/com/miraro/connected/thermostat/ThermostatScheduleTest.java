package com.miraro.connected.thermostat;

import static com.miraro.connected.schedule.ScheduleEditTest.awaitReport;
import static com.miraro.connected.schedule.ScheduleEditTest.save;
import static com.miraro.connected.thermostat.ThermostatControlTest.pause;
import static com.miraro.connected.thermostat.ThermostatControlTest.press;
import static com.miraro.connected.thermostat.ThermostatControlTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyritro.ui.view.IDevTabLayout;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.main.FragmentScheduleCreated;
import com.miraro.connected.main.NavigationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.product.ProductCatalog;

/**
 * Thermostat schedules: D3 add an entry from the thermostat screen ("+", one step up, today),
 * E8 its bar in the daily graph and the day tabs, D7 edit it from its bar (one more step) and
 * delete it; A4 the dashboard tile's arrows nudge the setpoint. Each read back from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatScheduleTest {

    /** The entries the product holds, as key 2 (value), 3 (time), 4 (day mask). */
    private static List<Map<Integer, Object>> entries(AbstractDevice device) throws Exception {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker((byte[]) ThermostatControlTest.value(device, ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE));
        List<Map<Integer, Object>> list = new ArrayList<>();
        for (int n = unpacker.unpackArrayHeader(); n > 0; n--) {
            Map<Integer, Object> entry = new HashMap<>();
            for (int i = unpacker.unpackMapHeader(); i > 0; i--) {
                int key = unpacker.unpackInt();
                entry.put(key, key == 2 ? (Object) unpacker.unpackValue().asNumberValue().toFloat() : unpacker.unpackValue().toString());
            }
            list.add(entry);
        }
        return list;
    }

    private static List<View> bars(AppHarness h) {
        List<View> out = new ArrayList<>();
        collect(h.top(R.id.thermostatGraph), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view instanceof ViewThermostatBar && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void scheduleEntryGraphEditDeleteAndDashboardNudge() throws Exception {
        AbstractDevice thermostat = AppHarness.pairIntoHome("thermostat").get(0);
        thermostat.getConnection().setBleAllowed(true);
        thermostat.getConnection().onInitialized();
        AppHarness h = new AppHarness();
        h.launch();
        h.waitFor(R.id.nameTextView, 15000);
        float start = thermostat.getThermostatController().getTargetTemp();

        // A4: the tile's thumbnail shows the arrows; one press up reaches the product.
        h.tapTop(R.id.thumbnailImageView);
        press(h, R.id.upImageView);
        until(h, "nudged up", () -> ((Number) ThermostatControlTest.value(thermostat, ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_TEMPERATURE)).floatValue() > start);
        float nudged = ((Number) ThermostatControlTest.value(thermostat, ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_TEMPERATURE)).floatValue();
        press(h, R.id.downImageView);
        until(h, "nudged down", () -> ((Number) ThermostatControlTest.value(thermostat, ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_TEMPERATURE)).floatValue() < nudged);

        // D3: thermostat screen -> "+" -> one step up, today, now -> done.
        pause();
        h.tap(R.id.nameTextView);
        float target = thermostat.getThermostatController().getTargetTemp();
        h.tapTop(R.id.addTextView);
        press(h, R.id.upImageView);
        ScheduleManager.Schedule left = save(h, thermostat);
        h.idle(2800);
        List<Map<Integer, Object>> written = h.awaitValue(() -> entries(thermostat), saved -> saved.size() == 1);
        assertEquals(written.toString(), 1, written.size());
        float scheduled = (Float) written.get(0).get(2);
        assertTrue(written.toString(), scheduled > target);
        assertEquals(String.valueOf(ScheduleManager.Day.today().getBit()), written.get(0).get(4));
        until(h, "the confirmation, opened on the thermostat's answer", () -> NavigationController.getInstance().getCurrentFragment() instanceof FragmentScheduleCreated);
        pause();
        h.tapTop(R.id.rightOptionText);
        // Its bar is opened once the thermostat's report of the write has replaced the app's entry.
        awaitReport(h, thermostat, left);

        // E8: the entry is a bar of the graph; a day tab scrolls the graph to that day.
        until(h, "a bar in the graph", () -> !bars(h).isEmpty());
        // Each bar's image stands in the bordered area on its bottom; a day's bars follow each other.
        View border = h.top(R.id.viewGridBorder);
        int[] area = new int[2];
        int[] at = new int[2];
        border.getLocationInWindow(area);
        for (View bar : bars(h)) {
            View image = bar.findViewById(R.id.barImageView);
            image.getLocationInWindow(at);
            assertTrue("an empty bar", image.getHeight() > 0);
            assertTrue("a bar above the border", at[1] >= area[1]);
            assertEquals("the bar's bottom", area[1] + border.getHeight(), at[1] + image.getHeight());
            ViewGroup day = (ViewGroup) bar.getParent();
            int i = day.indexOfChild(bar);
            assertTrue("a bar over the one before", i == 0 || bar.getLeft() >= day.getChildAt(i - 1).getRight());
        }
        IDevTabLayout tabs = (IDevTabLayout) h.top(R.id.schedulesTabLayout);
        pause();
        tabs.getChildAt(1).performClick();
        h.idle(1500);
        assertEquals(1, tabs.getCurrentPosition());
        LinearLayoutManager graph = (LinearLayoutManager) ((RecyclerView) h.top(R.id.graphRecyclerView)).getLayoutManager();
        assertEquals(1, graph.findFirstVisibleItemPosition() % 7);

        // D7: the bar -> one more step up -> back saves it; then delete.
        pause();
        tabs.getChildAt(0).performClick();
        h.idle(1500);
        pause();
        bars(h).get(0).findViewById(R.id.barImageView).performClick();
        h.idle(800);
        press(h, R.id.upImageView);
        pause();
        h.main.get().onBackPressed();
        left = thermostat.getScheduleManager().filterActive(thermostat, false).get(0);
        h.idle(2000);
        written = h.awaitValue(() -> entries(thermostat), saved -> saved.size() == 1 && (Float) saved.get(0).get(2) > scheduled);
        assertEquals(written.toString(), 1, written.size());
        assertTrue(written.toString(), (Float) written.get(0).get(2) > scheduled);
        // The entry screen closes once the app has the thermostat's answer (the write may reach it sooner).
        until(h, "the edited bar, the entry screen closed", () -> !(NavigationController.getInstance().getCurrentFragment() instanceof FragmentScheduleEdit)
                && !bars(h).isEmpty());
        awaitReport(h, thermostat, left);
        pause();
        bars(h).get(0).findViewById(R.id.barImageView).performClick();
        h.idle(800);
        h.tapTop(R.id.deleteScheduleTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        h.idle(1500);
        assertEquals(0, h.awaitValue(() -> entries(thermostat), List::isEmpty).size());
    }
}
