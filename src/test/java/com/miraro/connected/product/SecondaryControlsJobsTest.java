package com.miraro.connected.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.NavigationController;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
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
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        MessagePacker p = MessagePack.newDefaultPacker(list);
        p.packArrayHeader(1).packMapHeader(6).packInt(1).packInt(4).packInt(2).packBoolean(true).packInt(3).packInt(-50)
                .packInt(8).packInt(100).packInt(9).packString(KEY).packInt(10).packString("IDEV0020").close();
        db.set(db.find(ProductCatalog.SECONDARY, ProductCatalog.SECONDARY_LIST), list.toByteArray());
        ByteArrayOutputStream master = new ByteArrayOutputStream();
        p = MessagePack.newDefaultPacker(master);
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        p.packArrayHeader(1).packMapHeader(2).packInt(1).packBinaryHeader(key.length).writePayload(key)
                .packInt(2).packLong(db.services(ProductCatalog.LIGHTBULB).get(0).iid).close();
        db.set(db.find(ProductCatalog.SECONDARY, ProductCatalog.SECONDARY_MASTER), master.toByteArray());
        paired.getConnection().setBleAllowed(true);
        paired.getConnection().onInitialized();
        String address = paired.getAddress();
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AbstractDevice device = DeviceRegistry.getInstance().getCurrentHome().findDevice(address);
        // pairIntoHome's own copy of the product stays on the connection in this process (a new
        // process has only the home's); it would claim the switch as well, so it is let go.
        Field listeners = ProductDevice.class.getDeclaredField("connectionListeners");
        listeners.setAccessible(true);
        ((Set<?>) listeners.get(device.getConnection())).removeIf(w -> ((WeakReference<?>) w).get() != device);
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
