package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.colors.ProductType;
import app.http.HttpRequest;

import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.PreferenceStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.AppCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationCloudTest {

    private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The product as it comes back from reading its accessory information: serial known, then the registration check. */
    private static ProductDevice checked(String address, String serial) throws Exception {
        ProductDevice product = DeviceManager.getInstance().getOrCreateDevice(address, ProductType.Switch, address + "-key");
        set(ProductDevice.class, product, "serialNumber", serial);
        Method check = ProductDevice.class.getDeclaredMethod("checkRegistration");
        check.setAccessible(true);
        check.invoke(product);
        Field checkedField = ProductDevice.class.getDeclaredField("registrationChecked");
        checkedField.setAccessible(true);
        await(() -> {
            try {
                return checkedField.getBoolean(product);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return product;
    }

    @Test
    public void registeredProductReadsBackAsRegistered() throws Exception {
        AppCloudStandIn cloud = AppCloudStandIn.shared();
        set(DeviceRegistry.class, null, "instance", null);
        PreferenceStore.clearAll();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        set(ActivityMain.class, null, "activityRef", new WeakReference<Context>(main));
        set(ProductRegistration.class, null, "instance", null);
        DeviceManager.init();

        // The retailer options come from the service.
        ProductRegistration registration = ProductRegistration.getInstance();
        registration.fetchPurchaseLocations();
        await(() -> registration.getRetailers().contains("Home Depot"));
        assertEquals(Arrays.asList("Meritage Homes"), registration.getBuilders());

        String serial = "SN-" + System.nanoTime();
        ProductDevice product = checked("AA:00:00:00:00:21", serial);
        assertFalse(product.isRegistered());

        registration.setFirstName("Ada");
        registration.setLastName("Lovelace");
        registration.setEmail("ada@example.com");
        registration.setPurchaseLocation("Best Buy");
        List<String> results = new CopyOnWriteArrayList<>();
        registration.register(new Switch(product), new HttpRequest.HttpRequestCallback() {
            @Override public void onResult(String message) { results.add("result"); }
            @Override public void onError(Exception e) { results.add("error " + e); }
        });
        await(() -> !results.isEmpty());
        assertEquals("result", results.get(0));
        Map<String, String> recorded = cloud.registration().registration(serial);
        assertEquals("Lovelace", recorded.get("last_name"));
        assertEquals("Best Buy", recorded.get("purchase_options"));

        // Seen again later (a fresh object for the same product), the service answers registered.
        assertTrue(checked("AA:00:00:00:00:22", serial).isRegistered());
    }
}
