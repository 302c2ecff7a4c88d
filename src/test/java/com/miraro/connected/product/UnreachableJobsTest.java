package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.FragmentWebsiteGeneric;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.ProductFirmware;

/**
 * A switch that goes out of reach while its screen is shown: the support link opens the help
 * page (B14); once the product is back, the red reachability icon retries and reaches it (A6).
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachableJobsTest {

    @Test
    public void unreachable() throws Exception {
        AppHarness app = new AppHarness();
        List<AbstractDevice> devices = app.launchOnBle("switch");
        ProductFirmware product = AppHarness.standIn(devices.get(0));
        app.tapTop(R.id.nameTextView);
        FragmentProduct screen = (FragmentProduct) NavigationController.getInstance().getCurrentFragment();

        // Out of reach: no advertising, link dropped.
        product.ble().setAdvertising(false);
        product.ble().dropConnection();
        View unreachable = screen.getView().findViewById(R.id.unreachableStructure);
        for (int t = 0; t < 300 && unreachable.getVisibility() != View.VISIBLE; t++) {
            app.idle(100);
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, unreachable.getVisibility());
        assertTrue(screen.getView().findViewById(R.id.reachabilityImageView).isShown());

        // B14: the support link.
        app.tapTop(R.id.supportLinkTextView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentWebsiteGeneric);
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() == screen);

        // A6: back in reach, the icon's retry connects again.
        product.ble().setAdvertising(true);
        Thread.sleep(250);
        screen.getView().findViewById(R.id.reachabilityImageView).performClick();
        assertEquals(ProductDevice.Reachability.Connecting, screen.getDevice().getConnection().getEffectiveReachability());
        for (int t = 0; t < 300 && !screen.getDevice().getConnection().isReachable(); t++) {
            app.idle(100);
            Thread.sleep(20);
        }
        assertTrue(screen.getDevice().getConnection().isReachable());
        app.idle(500);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.reachablePowerStructure).getVisibility());
    }
}
