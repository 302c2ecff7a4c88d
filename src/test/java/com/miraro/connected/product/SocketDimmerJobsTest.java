package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.SettingsStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * A socket and a dimmer trimmed down to a lowest level of 0: the home first shows the one-time
 * "optimize your bulb" prompt (A11); the socket's screen turns it on (B2), the dimmer's screen
 * sets its brightness and turns it off (B2).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketDimmerJobsTest {

    /** The dimmer's configurables as the stand-in holds them (msgpack array). */
    static Object[] readConfigurables(AccessoryDatabase db) throws Exception {
        byte[] raw = (byte[]) db.find(ProductCatalog.DIMMER, ProductCatalog.DIMMER_CONFIGURABLES).value();
        org.msgpack.core.MessageUnpacker in = org.msgpack.core.MessagePack.newDefaultUnpacker(raw);
        Object[] out = new Object[in.unpackArrayHeader()];
        for (int i = 0; i < out.length; i++) {
            out[i] = in.unpackInt();
        }
        return out;
    }

    @Test
    public void socketAndDimmer() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("socket", "dimmer");
        AccessoryDatabase socket = AppHarness.standIn(devices.get(0)).product().database();
        AccessoryDatabase dimmer = AppHarness.standIn(devices.get(1)).product().database();
        AppHarness app = new AppHarness();
        for (AbstractDevice d : devices) {
            d.getConnection().setBleAllowed(true);
            d.getConnection().onInitialized();
        }
        app.launch();
        app.waitFor(R.id.tabLayout, 8000);
        assertFalse(SettingsStore.getInstance().isBulbScreenShown());
        // Trimmed as Edit product › Dim levels does (DimLevelSetupFlow: dim level, bright level)
        // to a dim level of 0; later the dimmer drops its link and the app reconnects to it.
        devices.get(1).getDimmerConfig().setConfigurables(0, 100, true);
        app.idle(1000);
        assertEquals(0, ((Number) readConfigurables(dimmer)[1]).intValue());
        Thread.sleep(250);
        AppHarness.standIn(devices.get(1)).ble().dropConnection();
        app.waitFor(R.id.doneTextView, 20000);

        // A11: shown once, closed with Done.
        app.tapTop(R.id.doneTextView);
        assertTrue(SettingsStore.getInstance().isBulbScreenShown());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentHome);

        // B2: the socket.
        app.tapText(devices.get(0).getName());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSocket);
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, socket.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);

        // B2: the dimmer: a drag of the brightness bar, then the icon turns it off.
        app.tapText(devices.get(1).getName());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSocket);
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(true, dimmer.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());
        ValueSeekBar brightness = (ValueSeekBar) app.top(R.id.brightnessSeekBar);
        brightness.setKeyProgressIncrement(40);
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        app.idle(1500);
        assertEquals(60L, ((Number) dimmer.find(ProductCatalog.LIGHTBULB, ProductCatalog.BRIGHTNESS).value()).longValue());
        app.tapTop(R.id.viewProductType);
        app.idle(1500);
        assertEquals(false, dimmer.find(ProductCatalog.LIGHTBULB, ProductCatalog.ON).value());
    }
}
