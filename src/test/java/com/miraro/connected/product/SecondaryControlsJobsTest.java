package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;
import standin.product.StandInProduct;

/**
 * A dimmer with an instant switch paired to it, from Edit product: the "additional controls" list
 * and the switch's details (C11); identify it and read its diagnostic status (C12); remove it from
 * the dimmer (C13).
 */
@RunWith(RobolectricTestRunner.class)
public class SecondaryControlsJobsTest {

    private static final String KEY = "4A:17:00:00:00:09";

    @Test
    public void secondaryControls() throws Exception {
        AppHarness.startStandIns();
        AbstractDevice paired = AppHarness.pairIntoHome("dimmer").get(0);
        StandInProduct standIn = AppHarness.standIn(paired).product();
        // The product's own record of an instant switch bound to its light (the light service's iid).
        AccessoryDatabase db = standIn.database();
        ProductCatalog.addSecondary(db, KEY, db.services(ProductCatalog.LIGHTBULB).get(0).iid);
        paired.getConnection().setBleAllowed(true);
        paired.getConnection().onInitialized();
        String address = paired.getAddress();
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AbstractDevice device = DeviceRegistry.getInstance().getCurrentHome().findDevice(address);
        AppHarness.dropPairingCopies();
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);

        // C11: the switch is listed under the dimmer; its cell opens its details.
        String name = device.getName() + " " + app.main.get().getString(R.string.instant_switch);
        for (int i = 0; i < 50 && !app.shownTexts().contains(name); i++) {
            app.idle(200);
        }
        app.tapText(name);
        assertEquals("FragmentInstantSwitchDetails", String.valueOf(NavigationController.getInstance().getCurrentFragment()));
        assertEquals(name, ((TextView) app.top(R.id.productNameTextView)).getText().toString());

        // C12: identify makes the dimmer signal the switch; its diagnostic status shows its state.
        int identified = standIn.identifyCount();
        app.tapTop(R.id.identifyTextView);
        app.idle(2000);
        assertTrue(standIn.identifyCount() > identified);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.tapTop(R.id.diagnosticInformationRelativeLayout);
        assertTrue(app.shownTexts().contains("Connected"));
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);

        // C13: delete › confirm: the dimmer forgets the switch; the app lists none and goes home.
        app.tapTop(R.id.deleteRelativeLayout);
        app.tapTop(R.id.deleteTextView);
        app.idle(3000);
        assertEquals(0, MessagePack.newDefaultUnpacker((byte[]) db.find(ProductCatalog.SECONDARY, ProductCatalog.SECONDARY_LIST).value()).unpackArrayHeader());
        assertTrue(device.getSecondaryPairing().getSecondaryStatuses().isEmpty());
        assertEquals("FragmentHome", String.valueOf(NavigationController.getInstance().getCurrentFragment()));
    }
}
