package com.miraro.connected.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.product.ProductCatalog;

/**
 * The thermostat screen from the dashboard: reading, setpoint, mode, fan mode, humidity, an
 * override with its countdown and cancel, each reaching the stand-in thermostat.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatControlTest {

    static final UUID FAN_MODE = UUID.fromString("5e6d4202-a846-4fc3-99f4-096271961ef8");
    static final UUID OVERRIDE = UUID.fromString("ceb91e02-ad0f-48fe-aeec-042e02381611");

    static Object value(AbstractDevice device, UUID service, UUID type) {
        return AppHarness.standIn(device).product().database().find(service, type).value();
    }

    static String text(AppHarness h, int id) {
        return ((TextView) h.top(id)).getText().toString();
    }

    static void press(AppHarness h, int id) {
        View view = h.top(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        h.idle(1000);
    }

    /** Lets the app run until the product shows the condition (writes travel over the stand-in radio). */
    static void until(AppHarness h, String what, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            h.idle(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The app takes one screen change per 200 ms of wall-clock time (DrawerNavigator's throttle). */
    static void pause() throws InterruptedException {
        Thread.sleep(250);
    }

    public static void back(AppHarness h) throws InterruptedException {
        pause();
        h.main.get().onBackPressed();
        h.idle(500);
    }

    static Map<Integer, Object> overrideOf(AbstractDevice device) throws Exception {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker((byte[]) value(device, ProductCatalog.OVERRIDE, OVERRIDE));
        Map<Integer, Object> map = new HashMap<>();
        for (int i = unpacker.unpackMapHeader(); i > 0; i--) {
            int key = unpacker.unpackInt();
            map.put(key, key == 3 ? unpacker.unpackString() : unpacker.unpackLong());
        }
        return map;
    }

    @Test
    public void thermostatStateSetpointModeFanHumidityAndOverride() throws Exception {
        AbstractDevice thermostat = AppHarness.pairIntoHome("thermostat").get(0);
        // Paired over BLE only (not moved to Wi-Fi): let the app read it over BLE, as after it initializes.
        thermostat.getConnection().setBleAllowed(true);
        thermostat.getConnection().onInitialized();
        AppHarness h = new AppHarness();
        h.launch();
        try { h.waitFor(R.id.nameTextView, 15000); } catch (AssertionError e) { throw new AssertionError(h.shownTexts(), e); }
        h.tap(R.id.nameTextView);

        // E1: the reading, mode and humidity as the product reports them.
        assertEquals("21.0°", text(h, R.id.currentTemperatureTextView));
        assertEquals("45%", text(h, R.id.humidityTextView));
        assertEquals(h.main.get().getString(R.string.off), text(h, R.id.modeTextView));

        // E2: one step up from 21.0 °C reaches the product.
        press(h, R.id.upImageView);
        float target = ((Number) value(thermostat, ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_TEMPERATURE)).floatValue();
        assertTrue("target " + target, target > 21.0f);
        assertEquals(thermostat.getThermostatController().getTargetTempText(), text(h, R.id.temperatureTextView));

        // E3: heat; the stand-in runs heating as the room is below the setpoint.
        h.tapTop(R.id.modeLinearLayout);
        h.tapTop(R.id.heatRelativeLayout);
        assertEquals(1, ((Number) value(thermostat, ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_STATE)).intValue());
        back(h);
        assertEquals(h.main.get().getString(R.string.heat), text(h, R.id.modeTextView));

        // E4: fan on.
        h.tapTop(R.id.fanModeLinearLayout);
        h.tapTop(R.id.onRelativeLayout);
        assertEquals(1, ((Number) value(thermostat, ProductCatalog.THERMOSTAT_FAN, FAN_MODE)).intValue());
        back(h);

        // E5: the humidity slider dragged to its end and let go.
        h.tapTop(R.id.humidityRelativeLayout);
        View seekBar = h.top(R.id.targetHumiditySeekBar);
        long now = SystemClock.uptimeMillis();
        int y = seekBar.getHeight() / 2;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, seekBar.getWidth() - 1, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, y, 0));
        h.idle(1000);
        float humidity = ((Number) value(thermostat, ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_HUMIDITY)).floatValue();
        assertTrue("humidity " + humidity, humidity > 45.0f);
        assertEquals((int) humidity + "%", text(h, R.id.targetHumidityTextView));
        back(h);

        // E6: a one-hour override.
        h.tapTop(R.id.overrideModeLinearLayout);
        h.tapTop(R.id.oneHourRelativeLayout);
        h.tapTop(R.id.startOverrideTextView);
        Map<Integer, Object> override = overrideOf(thermostat);
        assertEquals(1L, override.get(1));
        assertEquals(60L, override.get(2));

        // E7: its countdown, then cancel.
        h.tapTop(R.id.overrideModeTextView2);
        String shown = h.shownTexts();
        assertTrue(shown, shown.contains("59") || shown.contains("60"));
        h.tapTop(R.id.cancelOverrideTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        h.idle(1000);
        assertEquals(0L, overrideOf(thermostat).get(1));
    }
}
