package com.miraro.connected.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.ProductTileView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.Dimmer;
import com.miraro.connected.device.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.StandInProducts;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    @After
    public void tearDown() {
        StandInProducts.stopAll();
    }

    @Test
    public void aSavedHomeStartsThroughTheSplashToTheDashboardWithItsProducts() throws Exception {
        List<AbstractDevice> paired = AppHarness.pairIntoHome("switch", "dimmer");
        assertTrue(paired.get(0) instanceof Switch);
        assertTrue(paired.get(1) instanceof Dimmer);

        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.logoSpacerTopView, 1000);

        RecyclerView dashboard = (RecyclerView) app.waitFor(R.id.dashboardRecyclerView, 15000);
        app.idle(1000);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            if (dashboard.getChildAt(i) instanceof ProductTileView) {
                tiles.add(((TextView) dashboard.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
            }
        }
        List<String> names = new ArrayList<>();
        for (AbstractDevice device : paired) {
            names.add(device.getName());
        }
        assertEquals(names, tiles);
        assertTrue(app.shownTexts(), app.shownTexts().contains(AppHarness.ROOM));
    }
}
