package com.miraro.connected.voice;

import static com.miraro.connected.voice.VoiceEnableTest.screen;
import static com.miraro.connected.voice.VoiceEnableTest.userId;
import static com.miraro.connected.voice.VoiceEnableTest.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.auth.AmazonAuthManager;
import app.conduit.CcidListener;

import com.cyritro.gattoip.P_GoIPUtils;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.product.FragmentEditProduct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.product.StandInProduct;

/**
 * K2: signing in with Amazon links a home's Wi-Fi switch: the product takes the voice user's
 * pairing and the voice cloud gets its record with the relay CCID and proof of work. K9: a rename
 * updates that record. K6: a delete while the voice cloud can't be reached shows the error screen:
 * cancel keeps the product, try again (reachable again) deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceLinkTest {

    private final AppHarness app = new AppHarness();

    private JSONObject record(String userId) {
        List<JSONObject> records = AppHarness.appCloud().voice().accessoriesOf(userId);
        assertEquals(records.toString(), 1, records.size());
        return records.get(0);
    }

    private void deleteProduct() throws InterruptedException {
        app.tapTop(R.id.deleteProductRelativeLayout);
        app.tapTop(R.id.deleteProductTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        waitScreen(app, FragmentHomeAssistantError.class, 5000);
    }

    @Test
    public void linkRenameAndDeleteOffline() throws Exception {
        AbstractDevice device = VoiceEnableTest.launchWithWifiSwitch(app);
        Home home = DeviceRegistry.getInstance().getCurrentHome();

        // K2: sign in; the switch is paired with the voice user and its record put.
        VoiceEnableTest.signIn(app);
        assertEquals(FragmentAllProductsLinked.class, waitScreen(app, FragmentAllProductsLinked.class, 60000));
        String userId = userId();
        JSONObject linked = record(userId);
        // The product holds the voice user's pairing; the record names the product (its id: SHA-1 of
        // its pairing id and the account), its key, and carries the CCID and proof of work stored for it.
        StandInProduct product = AppHarness.standIn(device).product();
        assertTrue(product.controllers().containsKey(linked.getString("c_id")));
        assertEquals(device.getCustomNameLiveData().getValue(), linked.getString("name"));
        assertEquals(P_GoIPUtils.toHexString(MessageDigest.getInstance("SHA-1").digest((product.pairingId()
                + AmazonAuthManager.getInstance().getEmail()).getBytes(StandardCharsets.UTF_8))), linked.getString("id"));
        assertEquals(P_GoIPUtils.toHexString(product.longTermKeys().publicKey()), linked.getString("c_ltpk"));
        CcidListener.PairSlot stored = DeviceManager.getInstance().getGoIpManager().getIotManager().loadCredentials(product.pairingId());
        assertEquals(32, linked.getString("ccid").length());
        assertEquals(P_GoIPUtils.toHexString(stored.ccid.getValue()), linked.getString("ccid"));
        assertEquals(P_GoIPUtils.toHexString(stored.pow.getWork()), linked.getString("pow"));
        assertTrue(AppHarness.appCloud().voice().syncRequestsOf(userId) > 0);

        // K9: renamed in Edit product, the record follows.
        app.tapTop(R.id.doneTextView);
        assertEquals(FragmentEnabled.class, screen());
        VoiceEnableTest.back(app);
        VoiceEnableTest.back(app);
        assertEquals(FragmentHome.class, screen());
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        app.tapTop(R.id.nameTextView);
        ((EditText) app.top(R.id.nameEditText)).setText("Porch Lamp");
        app.tapTop(R.id.rightOptionText);
        for (int i = 0; i < 50 && !"Porch Lamp".equals(record(userId).getString("name")); i++) {
            app.idle(200);
        }
        assertEquals("Porch Lamp", record(userId).getString("name"));

        // K6: the voice cloud can't be reached: the error screen; cancel keeps the product.
        String cloud = System.getProperty("cloud.base.url");
        System.setProperty("cloud.base.url", "http://127.0.0.1:9");
        deleteProduct();
        assertEquals(FragmentHomeAssistantError.class, screen());
        assertTrue(app.shownTexts().contains(app.main.get().getString(R.string.no_internet_connection)));
        app.tapTop(R.id.cancelTextView);
        assertEquals(FragmentEditProduct.class, screen());
        assertNotNull(home.findDevice(device.getAddress()));
        // Try again once it is reachable: the product is deleted.
        deleteProduct();
        assertEquals(FragmentHomeAssistantError.class, screen());
        System.setProperty("cloud.base.url", cloud);
        app.tapTop(R.id.tryAgainTextView);
        app.idle(2000);
        assertNull(home.findDevice(device.getAddress()));
        assertEquals(FragmentHome.class, waitScreen(app, FragmentHome.class, 5000));
    }
}
