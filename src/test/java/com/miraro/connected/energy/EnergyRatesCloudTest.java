package com.miraro.connected.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.ActivityMain;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.AppCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class EnergyRatesCloudTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static PlaceAddress address(String fullText) throws Exception {
        return new PlaceAddress(new JSONObject().put("place_id", "p").put("full_text", fullText)
                .put("primary_text", "").put("secondary_text", "").put("latitude", 0).put("longitude", 0));
    }

    @Test
    public void fetchedStateAndNationalRatesPriceTheHomesEnergy() throws Exception {
        AppCloudStandIn.shared();
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(
                AppCloudStandIn.DATA_DIR_PROPERTY, "stubs/java/standin/cloud/data"), "rates.json")), "UTF-8"));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        Field ref = ActivityMain.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        ref.set(null, new WeakReference<Context>(main));
        DeviceManager.init();
        DeviceRegistry.getInstance().init();
        Home home = DeviceRegistry.getInstance().getCurrentHome();

        // A US home: the state's rate (EIA series) prices the energy, the national rate is kept too.
        home.setAddress(address("1 Capitol Mall, Sacramento, CA 95814, USA"));
        EnergyRates rates = home.getEnergyInformation();
        await(() -> !rates.getStateRateText(false).isEmpty() && !rates.getUsRateText(false).isEmpty());
        double state = file.getJSONObject("us").getDouble("CA");
        assertEquals(state, rates.getRate(), 1e-9);
        assertEquals(String.valueOf(file.getJSONObject("us").getDouble("US")).replaceAll("\\.0$", ""), rates.getUsRateText(false));

        // A Canadian home: the province's rate comes from the rate file.
        home.setAddress(address("100 Queen St W, Toronto, ON M5H 2N2, Canada"));
        await(() -> !rates.getStateRateText(false).isEmpty());
        assertEquals(file.getJSONObject("canada").getDouble("ON"), home.getEnergyInformation().getRate(), 1e-9);
    }
}
