package com.miraro.connected.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.energy.PlaceAddress;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PlacesManagerTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pickedPredictionBecomesTheHomeAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7990);
        fix.setLongitude(-89.6445);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.simulateLocation(fix);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        Field ref = ActivityMain.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        ref.set(null, new WeakReference<Context>(main));
        PlacesManager places = PlacesManager.getInstance();

        // The current place (nearest shipped place to the fix) becomes the center of predictions.
        List<PlaceAddress> current = new ArrayList<>();
        places.ensureInitialized();
        await(() -> {
            if (current.isEmpty()) {
                places.findCurrentPlace(new PlacesManager.CurrentPlaceCallback() {
                    public void onPlace(PlaceAddress place) { current.add(place); }
                    public void onError() { }
                });
            }
            return !current.isEmpty();
        });
        assertEquals("1 Old State Capitol Plaza, Springfield, IL 62701, USA", places.getSelectedPlace().getFullText());

        // Both Springfields match; the one near the current place comes first.
        List<PlaceAddress> predictions = new ArrayList<>();
        places.findPredictions("springf", predictions::addAll);
        await(() -> !predictions.isEmpty());
        assertEquals(2, predictions.size());
        assertEquals("1 Old State Capitol Plaza", predictions.get(0).getPrimaryText());
        assertEquals("Springfield, IL 62701, USA", predictions.get(0).getSecondaryText());

        // Picking the other one fetches its place and stores it as the home's address.
        List<PlaceAddress> picked = new ArrayList<>();
        places.fetchPlace(predictions.get(1).getPlaceId(), new PlacesManager.FetchPlaceCallback() {
            public void onPlace(PlaceAddress place) { picked.add(place); }
            public void onError() { }
        });
        await(() -> !picked.isEmpty());
        DeviceRegistry.getInstance().init();
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        home.setAddress(picked.get(0));
        home.toJson();
        PlaceAddress stored = new PlaceAddress((JSONObject) DeviceRegistry.getInstance().getSetting(DeviceRegistry.SettingKey.Address));
        assertEquals("36 Court St, Springfield, MA 01103, USA", stored.getFullText());
        assertEquals("MA", stored.getState());
        assertEquals(42.10118, stored.getLatLng().latitude, 1e-6);
    }
}
