package com.miraro.connected.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.SettingsStore;
import com.miraro.connected.utilities.ConsumptionStats;
import com.miraro.connected.view.AverageCostVerticalDottedLine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The energy tab's overflow menu picks the report period, which the report's average shows.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyReportTest {

    @Test
    public void reportPeriodIsChosen() throws Exception {
        AppHarness.startStandIns();
        // A switch meters its energy (a socket does not, and its home's tab shows no report).
        List<AbstractDevice> paired = AppHarness.pairIntoHome("switch");
        for (AbstractDevice device : paired) {
            device.getConnection().setBleAllowed(true);
            device.getConnection().onInitialized();
        }
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        ((ViewPager) app.top(R.id.viewPager)).setCurrentItem(3);
        app.idle(1500);

        // J2: overflow -> Weekly
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.weeklyRelativeLayout);
        assertEquals(ConsumptionStats.TimePeriod.Weekly, SettingsStore.getInstance().getTimePeriod());
        String weekly = app.main.get().getString(ConsumptionStats.TimePeriod.Weekly.getLabelRes());
        assertEquals(app.main.get().getString(R.string.average_cost, weekly), ((TextView) app.top(R.id.averageCostTextView)).getText().toString());
    }

    /** The average line draws before the report sets its cost, and draws again on each new cost. */
    @Test
    public void averageLineDrawsWithoutACostAndRedrawsOnANewOne() {
        AverageCostVerticalDottedLine line = new AverageCostVerticalDottedLine(RuntimeEnvironment.getApplication(), null);
        line.layout(0, 0, 300, 40);
        line.draw(new Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)));
        assertFalse(line.isDirty());
        line.setAverageCost("$1.00");
        assertTrue(line.isDirty());
    }
}
