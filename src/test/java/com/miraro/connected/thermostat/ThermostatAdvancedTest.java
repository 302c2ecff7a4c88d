package com.miraro.connected.thermostat;

import static com.miraro.connected.thermostat.ThermostatControlTest.back;
import static com.miraro.connected.thermostat.ThermostatControlTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.colors.ProductType;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.product.ProductCatalog;

/**
 * "View all options" of the thermostat: display, tuning, units, filter, diagnostics and help, each
 * reaching the stand-in thermostat.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatAdvancedTest {

    private static final UUID BRIGHTNESS = UUID.fromString("431e0502-0b35-411f-b490-977a11589b51");
    private static final UUID TIMEOUT = UUID.fromString("431e0505-0b35-411f-b490-977a11589b51");
    private static final UUID LOCK_SERVICE = UUID.fromString("26eee901-eb72-45ab-bd43-bd2b3ca3cb60");
    private static final UUID LOCK = UUID.fromString("26eee902-eb72-45ab-bd43-bd2b3ca3cb60");
    private static final UUID OFFSET = UUID.fromString("8442c202-4c27-4fda-9f4c-4d2368f6785b");
    private static final UUID SPAN = UUID.fromString("8442c203-4c27-4fda-9f4c-4d2368f6785b");
    private static final UUID DEADBAND = UUID.fromString("8442c204-4c27-4fda-9f4c-4d2368f6785b");
    private static final UUID RECOVERY = UUID.fromString("8442c205-4c27-4fda-9f4c-4d2368f6785b");

    private AbstractDevice thermostat;

    private Number value(UUID service, UUID type) {
        return (Number) ThermostatControlTest.value(thermostat, service, type);
    }

    private static void drag(AppHarness h, int id) {
        View seekBar = h.top(id);
        long now = SystemClock.uptimeMillis();
        int y = seekBar.getHeight() / 2;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, seekBar.getWidth() - 1, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, y, 0));
        h.idle(1000);
    }

    private static void pickerUp(AppHarness h, int id) {
        h.top(id).findViewById(R.id.incrementButton).performClick();
        h.idle(1000);
    }

    /** Taps the link in the text, as a tap on it does. */
    private static void tapLink(AppHarness h, int id) throws InterruptedException {
        TextView view = (TextView) h.top(id);
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
        ThermostatControlTest.pause();
        spans[0].onClick(view);
        h.idle(1000);
    }

    private static void confirmDialog(AppHarness h) {
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        h.idle(1000);
    }

    @Test
    public void advancedControlsReachTheThermostat() throws Exception {
        thermostat = AppHarness.pairIntoHome("thermostat").get(0);
        // Paired over BLE only (not moved to Wi-Fi): let the app read it over BLE, as after it initializes.
        thermostat.getConnection().setBleAllowed(true);
        thermostat.getConnection().onInitialized();
        AppHarness h = new AppHarness();
        h.launch();
        h.waitFor(R.id.nameTextView, 15000);
        h.tap(R.id.nameTextView);
        h.tapTop(R.id.viewAllOptionsRelativeLayout);

        // E9: display brightness up to full.
        h.tapTop(R.id.brightnessRelativeLayout);
        drag(h, R.id.brightnessSeekBar);
        until(h, "brightness", () -> value(ProductCatalog.DISPLAY, BRIGHTNESS).intValue() == 100);
        back(h);

        // E10: display timeout one step up from 60 s.
        h.tapTop(R.id.displayTimeoutRelativeLayout);
        pickerUp(h, R.id.secondsNumberPicker);
        until(h, "timeout", () -> value(ProductCatalog.DISPLAY, TIMEOUT).intValue() == 70);
        back(h);

        // E11: lock the display.
        h.tapTop(R.id.displayLockRelativeLayout);
        h.tapTop(R.id.displayLockSwitch);
        until(h, "locked", () -> Boolean.TRUE.equals(ThermostatControlTest.value(thermostat, LOCK_SERVICE, LOCK)));
        back(h);

        // E12: the widest deadband, and its help topic leading to support (E20).
        h.tapTop(R.id.deadspanRelativeLayout);
        h.tapTop(R.id.tenRelativeLayout);
        until(h, "deadband", () -> value(ProductCatalog.TUNING, DEADBAND).floatValue() > 1.0f);
        h.tapTop(R.id.whatsADeadbandTextView);
        tapLink(h, R.id.whatsADeadbandTextView);
        h.idle(1000);
        WebView page = h.main.get().findViewById(R.id.webView);
        assertEquals(ProductType.Thermostat.getSupportUrl(), Shadows.shadowOf(page).getLastLoadedUrl());
        back(h);
        back(h);
        back(h);

        // E13: offset to its top.
        h.tapTop(R.id.offsetRelativeLayout);
        drag(h, R.id.offsetSeekBar);
        until(h, "offset", () -> value(ProductCatalog.TUNING, OFFSET).floatValue() > 0f);
        back(h);

        // E14: the finest setpoint step (a quarter degree Celsius).
        h.tapTop(R.id.spanRelativeLayout);
        h.tapTop(R.id.halfRelativeLayout);
        until(h, "span", () -> value(ProductCatalog.TUNING, SPAN).floatValue() == 0.25f);
        back(h);

        // E15: preheat/precool of thirty minutes.
        h.tapTop(R.id.preheatPrecoolRelativeLayout);
        h.tapTop(R.id.thirtyMinutesRelativeLayout);
        until(h, "recovery", () -> value(ProductCatalog.TUNING, RECOVERY).intValue() != 0);
        back(h);

        // E16: Fahrenheit.
        h.tapTop(R.id.temperatureUnitsRelativeLayout);
        h.tapTop(R.id.fahrenheitRelativeLayout);
        until(h, "fahrenheit", () -> value(ProductCatalog.THERMOSTAT, ProductCatalog.DISPLAY_UNITS).intValue() == 1);
        back(h);
        // The offset is a difference: the top 3 °C reads 5.4 °F (not 37.4) here and on its screen.
        assertEquals("5.4°", ((TextView) h.top(R.id.offsetTextView)).getText().toString());
        h.tapTop(R.id.offsetRelativeLayout);
        assertEquals("5.4°", ((TextView) h.top(R.id.offsetTextView)).getText().toString());
        back(h);

        // E17/E18: filter lifetime one step up, then reset.
        h.tapTop(R.id.filterRelativeLayout);
        h.tapTop(R.id.filterLifetimeRelativeLayout);
        h.tapTop(R.id.durationRelativeLayout);
        pickerUp(h, R.id.hoursNumberPicker);
        until(h, "lifetime", () -> value(ProductCatalog.FILTER, ProductCatalog.FILTER_LIFETIME).intValue() != 90);
        back(h);
        h.tapTop(R.id.resetFilterRelativeLayout);
        h.tapTop(R.id.resetFilterTextView);
        confirmDialog(h);
        until(h, "filter reset", () -> value(ProductCatalog.FILTER, ProductCatalog.FILTER_RUNTIME).intValue() == 0);
        back(h);

        // E19: diagnostics and the service reminder.
        h.tapTop(R.id.diagnosticsRelativeLayout);
        String shown = h.shownTexts();
        assertTrue(shown, shown.contains("heat pump"));
        h.tapTop(R.id.serviceReminderRelativeLayout);
        // The product flags no service: the no-alert panel shows.
        assertTrue(h.top(R.id.noHeatPumpAlertLinearLayout).isShown());
        assertEquals(View.GONE, h.main.get().findViewById(R.id.heatPumpAlertLinearLayout).getVisibility());
    }
}
