package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPTransportType;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.PreferenceStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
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
public class StandInProductsTest {

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        setField(null, ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setField(null, DeviceRegistry.class, "instance", null);
        PreferenceStore.clearAll();
        DeviceManager.init();
    }

    @After
    public void tearDown() {
        StandInProducts.stopAll();
        System.clearProperty("standin.products");
    }

    private static void setField(Object o, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static boolean refreshed(ProductDevice hd) {
        try {
            Field f = ProductDevice.class.getDeclaredField("queriesDone");
            f.setAccessible(true);
            return (boolean) f.get(hd);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void theSettingsProductsAreReadByTheAppsFeaturesAndFollowTheirWrites() throws Exception {
        System.setProperty("standin.products", "switch, socket, outdoor, dimmer, outlet, wallswitch, thermostat, instantswitch, fan");
        List<ProductFirmware> products = StandInProducts.startFromSettings();
        assertEquals(9, products.size());
        DeviceManager dm = DeviceManager.getInstance();
        dm.startBluetoothScan();
        await("all found over BLE", 20000, () -> dm.getDevicesOfType(null).size() == products.size());
        dm.stopScan();

        // Each product's database is read by every feature of its type without a fault (a fault
        // would make the app reboot the product and drop it).
        for (ProductDevice hd : dm.getDevicesOfType(null)) {
            hd.setBleAllowed(true);
            hd.forceTransport(GoIPTransportType.BLE);
            hd.connect();
        }
        for (ProductDevice hd : dm.getDevicesOfType(null)) {
            await(hd.getProductType() + " read", 30000, () -> hd.isState(GoIPDeviceState.INITIALIZED) && refreshed(hd));
            assertNotNull(hd.getProductType().name(), hd.getGoIPDevice());
        }
        for (ProductFirmware f : products) {
            assertEquals(f.product().name(), 0, f.rebootCount());
        }

        // Writes through the features change the products' state.
        AccessoryDatabase thermostat = database(products, ProductCatalog.Type.THERMOSTAT);
        new Thermostat(device(dm, thermostat)).getThermostatController().setTargetTemperature(23f);
        AccessoryDatabase.Characteristic setpoint = thermostat.find(ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_TEMPERATURE);
        AccessoryDatabase.Characteristic running = thermostat.find(ProductCatalog.THERMOSTAT, ProductCatalog.CURRENT_STATE);
        AccessoryDatabase.Characteristic mode = thermostat.find(ProductCatalog.THERMOSTAT, ProductCatalog.TARGET_STATE);
        await("setpoint written", 10000, () -> Float.valueOf(23f).equals(setpoint.value()));
        new Thermostat(device(dm, thermostat)).getThermostatController().setTargetState(ThermostatController.ThermostatMode.values()[1]);
        await("mode written", 10000, () -> Integer.valueOf(1).equals(mode.value()));
        assertEquals("heating below the setpoint", 1, running.value());

        AccessoryDatabase fan = database(products, ProductCatalog.Type.FAN_SWITCH);
        new SmartFan(device(dm, fan)).getFanController().setSpeed(100);
        await("fan speed written", 10000, () -> Long.valueOf(100).equals(fan.find(ProductCatalog.FAN_V2, ProductCatalog.ROTATION_SPEED).value()));

        AccessoryDatabase dimmer = database(products, ProductCatalog.Type.DIMMER);
        new Dimmer(device(dm, dimmer)).getBrightnessFeature().setBrightness(40);
        await("brightness written", 10000, () -> Integer.valueOf(40).equals(dimmer.find(ProductCatalog.LIGHTBULB, ProductCatalog.BRIGHTNESS).value()));
    }

    private static AccessoryDatabase database(List<ProductFirmware> products, ProductCatalog.Type type) {
        for (ProductFirmware f : products) {
            if (f.product().name().startsWith(type.namePrefix)) {
                return f.product().database();
            }
        }
        throw new AssertionError(type);
    }

    private static ProductDevice device(DeviceManager dm, AccessoryDatabase database) {
        for (ProductDevice hd : dm.getDevicesOfType(null)) {
            for (ProductFirmware f : StandInProducts.running()) {
                if (f.product().database() == database && f.product().pairingId().equals(hd.getPairingId())) {
                    return hd;
                }
            }
        }
        throw new AssertionError("no app device");
    }
}
