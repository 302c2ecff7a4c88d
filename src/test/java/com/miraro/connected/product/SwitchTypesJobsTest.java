package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.OutletBottom;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.main.NavigationController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * The screens of a dual outlet (each half and the night light, B3), an outdoor switch (B4) and a
 * wall switch (enable and night light, B5), each read back from the stand-in product.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchTypesJobsTest {

    private static void open(AppHarness app, AbstractDevice device, Class<?> screen) throws Exception {
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        // The dashboard lays out only the tiles that fit: scroll to the end.
        RecyclerView dashboard = app.main.get().findViewById(R.id.dashboardRecyclerView);
        dashboard.scrollToPosition(dashboard.getAdapter().getItemCount() - 1);
        app.idle(300);
        app.tapText(device.getName());
        assertTrue(screen.isInstance(NavigationController.getInstance().getCurrentFragment()));
    }

    private static void collect(View view, String text, List<View> out) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, out);
            }
        }
    }

    @Test
    public void switchTypes() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("outlet", "outdoor", "wallswitch");
        AccessoryDatabase outlet = AppHarness.standIn(devices.get(0)).product().database();
        AccessoryDatabase outdoor = AppHarness.standIn(devices.get(2)).product().database();
        AccessoryDatabase wall = AppHarness.standIn(devices.get(3)).product().database();
        for (AbstractDevice d : devices) {
            d.getConnection().setBleAllowed(true);
            d.getConnection().onInitialized();
        }
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.tabLayout, 8000);
        app.idle(2000);

        // B3: the outlet's halves have one name; the first tile is the top half (outlet 1), the
        // last the bottom half (outlet 2).
        List<View> names = new ArrayList<>();
        collect(app.main.get().getWindow().getDecorView(), devices.get(0).getName(), names);
        Thread.sleep(250);
        names.get(0).performClick();
        app.idle(800);
        FragmentProduct screen = (FragmentProduct) NavigationController.getInstance().getCurrentFragment();
        assertTrue(screen instanceof FragmentOutlet && screen.getDevice() instanceof OutletTop);
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, outlet.services(ProductCatalog.OUTLET).get(0).find(ProductCatalog.ON).value());
        assertEquals(false, outlet.services(ProductCatalog.OUTLET).get(1).find(ProductCatalog.ON).value());
        app.tapTop(R.id.nightLightViewProductType);
        app.idle(1500);
        assertEquals(true, outlet.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());
        open(app, devices.get(1), FragmentOutlet.class);
        assertTrue(((FragmentProduct) NavigationController.getInstance().getCurrentFragment()).getDevice() instanceof OutletBottom);
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, outlet.services(ProductCatalog.OUTLET).get(1).find(ProductCatalog.ON).value());

        // B4: the outdoor switch.
        open(app, devices.get(2), FragmentOutdoorSwitch.class);
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, outdoor.find(ProductCatalog.SWITCH, ProductCatalog.ON).value());

        // B5: the wall switch: enabled, then its night light.
        open(app, devices.get(3), FragmentWallSwitch.class);
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, wall.find(ProductCatalog.SWITCH, ProductCatalog.ON).value());
        app.tapTop(R.id.nightLightViewProductType);
        app.idle(1500);
        assertEquals(true, wall.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());
    }
}
