package com.miraro.connected.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.dashboard.notifications.FragmentDashboardNotification;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.thermostat.FragmentFilter;
import com.miraro.connected.thermostat.FragmentServiceReminder;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;
import standin.product.ProductFirmware;

/**
 * N1: the dashboard's alert button lists a Wi-Fi switch whose radio firmware is older than the
 * app's and a thermostat with a heat-pump alert and its filter flag. N4: the thermostat rows'
 * details open its filter and service screens. N2: the switch's row updates it (OTA to the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    final AppHarness app = new AppHarness();

    private static Class<?> screen() {
        return NavigationController.getInstance().getCurrentFragment().getClass();
    }

    /** The shown row of the notification list holding this text. */
    private View row(String text) {
        ViewGroup list = (ViewGroup) app.top(R.id.notificationRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.nameTextView);
            TextView status = row.findViewById(R.id.firmwareStatusTextView);
            if (name != null && (text.contentEquals(name.getText()) || text.contentEquals(status.getText()))) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + app.shownTexts());
    }

    /** Runs the app until the condition holds, for at most this long of real time. */
    static void await(AppHarness app, long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            app.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    void openAlerts() {
        // A tap within 200 ms of a screen change the app made by itself is dropped: tap again, as a user would.
        for (int i = 0; i < 10 && screen() != FragmentDashboardNotification.class; i++) {
            app.tapTop(R.id.alertFloatingActionButton);
        }
        assertEquals(FragmentDashboardNotification.class, screen());
    }

    /**
     * Launches the app on a home with a switch on Wi-Fi, whose radio firmware is older than the
     * app's, and the products of these types (over Bluetooth).
     */
    static List<AbstractDevice> homeWithWifiSwitch(AppHarness app, String... others) throws Exception {
        System.setProperty("standin.products.firmware", "2.0.0");
        System.setProperty("standin.products.externalFirmware", "1.9.1");
        AppHarness.startStandIns();
        String[] types = new String[others.length + 1];
        types[0] = "switch";
        System.arraycopy(others, 0, types, 1, others.length);
        List<AbstractDevice> devices = AppHarness.pairIntoHome(types);
        for (AbstractDevice other : devices.subList(1, devices.size())) {
            other.getConnection().setBleAllowed(true);
            other.getConnection().onInitialized();
        }
        // The switch was given the home's Wi-Fi in setup.
        AppHarness.joinWifi(devices.get(0));
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AppHarness.awaitWifi(devices.get(0));
        return devices;
    }

    @Test
    public void alertsUpdateFirmwareAndOpenThermostatScreens() throws Exception {
        List<AbstractDevice> devices = homeWithWifiSwitch(app, "thermostat");
        AccessoryDatabase db = AppHarness.standIn(devices.get(1)).product().database();
        db.set(db.find(ProductCatalog.DIAGNOSTICS, UUID.fromString("ae588f07-4f32-4f78-9d55-33c07f4691ef")), Boolean.TRUE);
        db.set(db.find(ProductCatalog.FILTER, ProductCatalog.FILTER_CHANGED), Boolean.TRUE);
        ProductFirmware sw = AppHarness.standIn(devices.get(0));
        await(app, 10000, () -> devices.get(1).getFilterMonitor().isFilterChanged() && devices.get(1).getDiagnostics().isFlagged());

        // N1: the switch's firmware row, then the thermostat's two alerts.
        openAlerts();
        String shown = app.shownTexts();
        assertTrue(shown, shown.contains("Firmware\n") && shown.contains("Other\n") && shown.contains(devices.get(0).getName()));
        assertTrue(shown, shown.contains("Update available") && shown.contains("Heat pump alert"));

        // N4: each alert's details open the thermostat's screen (the filter row is further down).
        Thread.sleep(250);
        row("Heat pump alert").findViewById(R.id.detailsTextView).performClick();
        app.idle(800);
        assertEquals(FragmentServiceReminder.class, screen());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        assertEquals(FragmentDashboardNotification.class, screen());
        ((RecyclerView) app.top(R.id.notificationRecyclerView)).scrollToPosition(4);
        app.idle(500);
        Thread.sleep(250);
        row("Change filter").findViewById(R.id.detailsTextView).performClick();
        app.idle(800);
        assertEquals(FragmentFilter.class, screen());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        assertEquals(FragmentDashboardNotification.class, screen());

        // N2: the switch's row sends it the app's firmware; its row goes.
        ((RecyclerView) app.top(R.id.notificationRecyclerView)).scrollToPosition(0);
        app.idle(500);
        Thread.sleep(250);
        row(devices.get(0).getName()).findViewById(R.id.firmwareProgressView).performClick();
        await(app, 30000, () -> "2.0.0".equals(sw.externalFirmware()));
        // The list, opened again, has no firmware row for it.
        app.idle(1000);
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        openAlerts();
        assertFalse(app.shownTexts(), app.shownTexts().contains(devices.get(0).getName()));
    }
}
