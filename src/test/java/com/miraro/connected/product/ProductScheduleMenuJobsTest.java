package com.miraro.connected.product;

import static com.miraro.connected.schedule.ScheduleEditTest.awaitReport;
import static com.miraro.connected.schedule.ScheduleEditTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dashboard.ScheduleNoScheduleView;
import app.dashboard.ScheduleTimeEntriesView;
import app.screen.BaseScreen;
import app.screen.ScreenPagerAdapter;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.main.FragmentScheduleCreated;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * A switch's screen with a schedule added for today: the day pager shows it on today's page only
 * (B10); the overflow menu clears the product's schedules (B12) and opens its settings (B13).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductScheduleMenuJobsTest {

    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }

    /** The rows of the kind a day page lists (its recycler may lay out none in this small window). */
    private static int rows(BaseScreen page, Class<?> type) {
        RecyclerView list = page.getView().findViewById(R.id.scheduleRecyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            n += count(adapter.createViewHolder(list, adapter.getItemViewType(i)).itemView, type);
        }
        return n;
    }

    private static int entries(AccessoryDatabase db) throws Exception {
        byte[] raw = (byte[]) db.find(ProductCatalog.SCHEDULE_SERVICE, ProductCatalog.SCHEDULE).value();
        return MessagePack.newDefaultUnpacker(raw).unpackArrayHeader();
    }

    @Test
    public void scheduleAndMenu() throws Exception {
        AppHarness app = new AppHarness();
        List<AbstractDevice> devices = app.launchOnBle("switch");
        AccessoryDatabase db = AppHarness.standIn(devices.get(0)).product().database();
        app.tapTop(R.id.nameTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSwitch);

        // Add (B11 = D2): switch on, today.
        app.tapTop(R.id.addTextView);
        app.tapTop(R.id.onLinearLayout);
        app.tapTop(R.id.rightOptionText);
        ScheduleManager.Schedule left = save(app, devices.get(0));
        app.idle(3800);
        assertEquals(1, entries(db));
        assertTrue(app.awaitValue(() -> NavigationController.getInstance().getCurrentFragment(), FragmentScheduleCreated.class::isInstance) instanceof FragmentScheduleCreated);
        Thread.sleep(250);
        // The confirmation's Done returns to the product screen.
        app.tapTop(R.id.rightOptionText);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSwitch);
        // The switch's report of that write reaches the app before the schedules are cleared (a later
        // report would put the entry back into the app's list before the clear is written).
        awaitReport(app, devices.get(0), left);

        // B10: today's page lists the entry, tomorrow's has none.
        ViewPager pager = (ViewPager) app.top(R.id.schedulesViewPager);
        ScreenPagerAdapter days = (ScreenPagerAdapter) pager.getAdapter();
        assertEquals(7, days.getCount());
        assertEquals(1, rows(days.getScreen(0), ScheduleTimeEntriesView.class));
        assertEquals(0, rows(days.getScreen(1), ScheduleTimeEntriesView.class));
        assertEquals(1, rows(days.getScreen(1), ScheduleNoScheduleView.class));

        // B12: overflow › Clear schedules, confirmed: the product holds none.
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.clearSchedulesRelativeLayout);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(3000);
        assertEquals(0, entries(db));
        assertEquals(0, rows(days.getScreen(0), ScheduleTimeEntriesView.class));

        // B13: overflow › Edit product.
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);
    }
}
