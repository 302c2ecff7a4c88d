package com.miraro.connected.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miraro.connected.AppHarness;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    public void aCanadianHomeIsPricedAtItsProvincesRateFromTheRateFile() throws Exception {
        AppCloudStandIn.shared();
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(
                AppCloudStandIn.DATA_DIR_PROPERTY, "stubs/java/standin/cloud/data"), "rates.json")), "UTF-8"));
        AppHarness.pairIntoHome();
        Home home = DeviceRegistry.getInstance().getCurrentHome();

        // A Canadian home: the province's rate comes from the rate file.
        home.setAddress(address("100 Queen St W, Toronto, ON M5H 2N2, Canada"));
        EnergyRates rates = home.getEnergyInformation();
        await(() -> !rates.getStateRateText(false).isEmpty());
        assertEquals(file.getJSONObject("canada").getDouble("ON"), home.getEnergyInformation().getRate(), 1e-9);
    }
}
