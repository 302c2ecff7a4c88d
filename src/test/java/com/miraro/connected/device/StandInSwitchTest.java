package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import app.colors.ProductType;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.events.ProductEvent;
import app.provisioning.ProvisionStage;
import app.provisioning.ProvisionStep;

import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.PreferenceStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;
import standin.product.ProductFirmware;
import standin.product.StandInProducts;

@RunWith(RobolectricTestRunner.class)
public class StandInSwitchTest {

    @Before
    public void setUp() throws Exception {
        // The user has granted what the Bluetooth scan asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        setStatic(ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setStatic(DeviceRegistry.class, "instance", null);
        PreferenceStore.clearAll();
        DeviceManager.init();
    }

    @After
    public void tearDown() {
        StandInProducts.stopAll();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper (the app's callbacks land there, some delayed) with its clock kept in
     * step with the real time, until the condition holds.
     */
    private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void aStandInSwitchIsFoundPairedProvisionedAndSwitchedOverWifi() throws Exception {
        // The app's provisioning takes no loopback address, so the switch joins "Wi-Fi" on this
        // machine's own address.
        ProductFirmware firmware = StandInProducts.start(ProductCatalog.Type.SWITCH, 1, "host");
        AccessoryDatabase.Characteristic on = firmware.product().database().find(ProductCatalog.SWITCH, ProductCatalog.ON);
        DeviceManager dm = DeviceManager.getInstance();

        // Found over the BLE stand-in, and made a Switch by its name.
        dm.startBluetoothScan();
        await("switch found over BLE", 15000, () -> !dm.getDevicesOfType(ProductType.Switch).isEmpty());
        dm.stopScan();
        ProductDevice hd = dm.getDevicesOfType(ProductType.Switch).get(0);
        assertEquals(firmware.product().pairingId(), hd.getPairingId());

        // Paired as the setup's pair-and-connect step does.
        hd.forceTransport(GoIPTransportType.BLE);
        hd.connect();
        await("paired over BLE", 30000, () -> hd.isState(GoIPDeviceState.INITIALIZED) && hd.getTransportType() == GoIPTransportType.BLE);
        assertEquals(1, firmware.product().controllerCount());
        assertTrue(hd.hasPaired());

        // Provisioned onto Wi-Fi over BLE; the product joins and the app switches to its socket.
        List<ProvisionStep> steps = new CopyOnWriteArrayList<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        hd.configureWifi(new WifiNetworkInfo(1, "StandInNet", GoIPWifiSecurity.WPA2_AES, 6, -40), "secret").subscribe(steps::add, errors::add);
        await("provisioned", 60000, () -> !errors.isEmpty() || steps.stream().anyMatch(s -> s.stage == ProvisionStage.FINISHED));
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals("StandInNet", firmware.wifiSsid());
        assertTrue(firmware.isOnWifi());

        // Setup completes: the switch is saved to the home, and the app's discovery of known
        // products finds it on the network (mDNS) and moves it to its Wi-Fi socket.
        DeviceRegistry registry = DeviceRegistry.getInstance();
        registry.init();
        AbstractDevice sw = hd.createComponents().get(0);
        dm.addDevice(sw);
        registry.getCurrentHome().getOrCreateGroup("Kitchen", GroupType.Room).addDevice(sw);
        registry.setDataValid(true);
        dm.restartDiscovery();
        await("initialized over Wi-Fi", 30000, () -> hd.isInitializedVia(GoIPTransportType.WIFI));

        // On and off over the Wi-Fi socket: the product follows each write and the app sees the
        // product's notification of each change (besides the event of its own write).
        OnOffControl control = sw.getOnOffControl();
        await("switch state read", 10000, () -> control.characteristicId == on.iid);
        AtomicInteger changes = new AtomicInteger();
        Filter listener = (Event2 event) -> {
            if (event.getEnumOfType(ProductEvent.class) == ProductEvent.SWITCH_SERVICE_CHANGED) {
                changes.incrementAndGet();
            }
            return false;
        };
        EventBus.getInstance().register(listener);
        try {
            control.setOn(true);
            await("product on", 10000, () -> Boolean.TRUE.equals(on.value()));
            await("on notified", 10000, () -> changes.get() >= 2);
            control.setOn(false);
            await("product off", 10000, () -> Boolean.FALSE.equals(on.value()));
            await("off notified", 10000, () -> changes.get() >= 4);
            assertTrue(hd.isInitializedVia(GoIPTransportType.WIFI));

            // A press on the product itself reaches the app as well.
            firmware.product().database().set(on, Boolean.TRUE);
            await("press seen", 10000, control::isOn);
        } finally {
            EventBus.getInstance().unregister(listener);
        }
    }
}
