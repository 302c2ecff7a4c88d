package com.miraro.connected.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentProductEnergyReport;
import com.miraro.connected.utilities.AppUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * The home energy report (J1: each product's share of the home's use, the cost at the home's
 * rate), one product's report (J3) and the monthly report from the dashboard's overflow (J4),
 * from use counted by a switch and an outlet's top half over two days.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeEnergyReportTest {

    final AppHarness app = new AppHarness();

    /** The stand-in's energy counter for this many kWh, over two days. */
    private static void use(AccessoryDatabase.Service power, AccessoryDatabase db, double kwh) {
        db.set(power.find(ProductCatalog.POWER_ENERGY), kwh * 3.6e9);
        db.set(power.find(ProductCatalog.POWER_SECONDS), 2 * 86400L);
    }

    /** The share shown on this row of the list, scrolled to as a user would. */
    private String share(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        app.idle(300);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.isShown() && row.getTop() >= 0 && row.getBottom() <= rows.getHeight());
        return ((TextView) row.findViewById(R.id.percentTextView)).getText().toString();
    }

    @Test
    public void energyReports() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> paired = AppHarness.pairIntoHome("switch", "outlet");
        for (AbstractDevice device : paired) {
            device.getConnection().setBleAllowed(true);
            device.getConnection().onInitialized();
        }
        AccessoryDatabase lamp = AppHarness.standIn(paired.get(0)).product().database();
        AccessoryDatabase outlet = AppHarness.standIn(paired.get(1)).product().database();
        use(lamp.services(ProductCatalog.POWER).get(0), lamp, 3);
        use(outlet.services(ProductCatalog.POWER).get(0), outlet, 1);
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        // The energy tab reads the products' counters as it opens; choosing the period shows them.
        ((ViewPager) app.top(R.id.viewPager)).setCurrentItem(3);
        app.idle(1500);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.allTimeRelativeLayout);
        double rate = DeviceRegistry.getInstance().getCurrentHome().getEnergyInformation().getRate();

        // J1: 4 kWh in all, the switch 3 of it, the outlet's top 1, its bottom none.
        assertEquals(AppUtils.formatKwh(4), ((TextView) app.top(R.id.wattageTextView)).getText().toString());
        assertEquals(AppUtils.formatCurrency(4 * rate), ((TextView) app.top(R.id.estimatedCostTextView)).getText().toString());
        RecyclerView rows = (RecyclerView) app.top(R.id.totalAverageCostRecyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("75%", share(rows, 0));
        assertEquals("25%", share(rows, 1));
        assertEquals("0%", share(rows, 2));

        // J3: the switch's own report, per day: 3 kWh over two days.
        rows.scrollToPosition(0);
        app.idle(300);
        Thread.sleep(250);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listItemRelativeLayout).performClick();
        app.idle(1500);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentProductEnergyReport);
        assertEquals(AppUtils.formatKwh(1.5), ((TextView) app.top(R.id.averagePowerUsedTextView)).getText().toString());
        assertEquals(AppUtils.formatCurrency(1.5 * rate), ((TextView) app.top(R.id.averageEstimatedCostTextView)).getText().toString());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);

        // J4: dashboard overflow -> Monthly Energy Report: the all-time total; closing it keeps
        // that cost as the previous total, which the next report shows.
        ((ViewPager) app.top(R.id.viewPager)).setCurrentItem(0);
        app.idle(800);
        app.tapTop(R.id.overflowButton);
        app.tapText("Monthly Energy Report");
        assertEquals("4.0", ((TextView) app.top(R.id.allTimePowerTextView)).getText().toString());
        assertEquals(AppUtils.formatCurrency(4 * rate), ((TextView) app.top(R.id.allTimeCostProgressBar).findViewById(R.id.textView)).getText().toString());
        app.tapTop(R.id.xImageView);
        assertEquals(4 * rate, DeviceRegistry.getInstance().getCurrentHome().getEnergyInformation().getPreviousTotalCost(), 1e-9);
        app.tapTop(R.id.overflowButton);
        app.tapText("Monthly Energy Report");
        assertTrue(app.top(R.id.previousTotalCostLinearLayout).isShown());
    }
}
