package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.product.ProductCatalog;
import standin.product.StandInProduct;

/**
 * Settings of a dimmer from Edit product: dim levels, a flashing bulb's low level and a rough
 * transition's high level set by the user and written to the product (C9); warranty registration,
 * recorded by the registration service, refused without an email (C10).
 */
@RunWith(RobolectricTestRunner.class)
public class DimmerSettingsJobsTest {

    private AppHarness app;

    private void await(int viewId, long millis) {
        app.waitFor(viewId, millis);
        app.idle(300);
    }

    private int shownInt(int viewId) {
        return Integer.parseInt(((TextView) app.top(viewId)).getText().toString().replaceAll("[^0-9]", ""));
    }

    @Test
    public void dimmerSettings() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("dimmer");
        StandInProduct standIn = AppHarness.standIn(devices.get(0)).product();
        devices.get(0).getConnection().setBleAllowed(true);
        devices.get(0).getConnection().onInitialized();
        app = new AppHarness();
        // The service's answer for a product never registered, saved with the home before the app
        // starts again (the same connection carries over, so launch does not ask again).
        for (int i = 0; i < 50 && devices.get(0).getConnection().isRegistered(); i++) {
            app.idle(200);
        }
        DeviceRegistry.getInstance().scheduleSave();
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AbstractDevice device = DeviceRegistry.getInstance().getCurrentHome().findDevice(devices.get(0).getAddress());
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);

        // C9: Dim levels › bulb type › test dimming › flashing: low level one up › test
        // brightening › not smooth: high level one down › written › done.
        app.tapTop(R.id.dimLevelsRelativeLayout);
        app.tapTop(R.id.cflLinearLayout);
        app.tapTop(R.id.rightOptionText);
        app.tapTop(R.id.startTestingTextView);
        await(R.id.yesItsFlashingTextView, 15000);
        app.tapTop(R.id.yesItsFlashingTextView);
        app.tapTop(R.id.upImageView);
        int low = shownInt(R.id.dimLevelTextView);
        app.tapTop(R.id.rightOptionText);
        app.tapTop(R.id.startTestingTextView);
        await(R.id.noItWasntTextView, 15000);
        app.tapTop(R.id.noItWasntTextView);
        app.tapTop(R.id.downImageView);
        int high = shownInt(R.id.dimLevelTextView);
        app.tapTop(R.id.rightOptionText);
        for (int i = 0; i < 50 && !"FragmentYourBulbIsSetup".equals(String.valueOf(NavigationController.getInstance().getCurrentFragment())); i++) {
            app.idle(200);
        }
        app.tapTop(R.id.rightOptionText);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);
        MessageUnpacker written = MessagePack.newDefaultUnpacker((byte[]) standIn.database()
                .find(ProductCatalog.DIMMER, ProductCatalog.DIMMER_CONFIGURABLES).value());
        assertTrue(written.unpackArrayHeader() >= 2);
        assertEquals(high, written.unpackInt());
        assertEquals(low, written.unpackInt());

        // C10: Registration › details and store › register: recorded by the service; the row is done.
        assertFalse(device.getConnection().isRegistered());
        app.tapTop(R.id.productRegistrationRelativeLayout);
        ((TextView) app.top(R.id.firstNameEditText)).setText("Ada");
        ((TextView) app.top(R.id.lastNameEditText)).setText("Lovelace");
        app.tapTop(R.id.rightOptionText);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(app.main.get().getString(R.string.email)));
        ((TextView) app.top(R.id.emailEditText)).setText("ada@example.com");
        app.tapTop(R.id.purchaseLocationRelativeLayout);
        app.tapText("Best Buy");
        app.tapTop(R.id.rightOptionText);
        app.tapTop(R.id.rightOptionText);
        app.idle(2000);
        Map<String, String> recorded = AppHarness.appCloud().registration().registration(device.getConnection().getSerialNumber());
        assertNotNull(recorded);
        assertEquals("ada@example.com", recorded.get("email"));
        assertEquals("Best Buy", recorded.get("purchase_options"));
        assertTrue(device.getConnection().isRegistered());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditProduct);
        assertFalse(app.top(R.id.productRegistrationRelativeLayout).isClickable());
    }
}
