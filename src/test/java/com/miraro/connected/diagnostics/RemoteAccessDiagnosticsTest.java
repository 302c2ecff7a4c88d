package com.miraro.connected.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.settings.SettingsDrawerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Support › Remote access diagnostics (O2): confirm, describe what was done, the home's products
 * report their info, and the encrypted archive goes to support by email with the description;
 * then the app goes to the background and back (O6, onStop's logging).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessDiagnosticsTest {

    @Test
    public void diagnosticsOfTheHomeGoToSupportByEmail() throws Exception {
        AppHarness app = new AppHarness();
        List<AbstractDevice> devices = app.launchOnBle("switch");

        SettingsDrawerTest.openFromDrawer(app, R.id.supportRelativeLayout);
        app.tapTop(R.id.remoteAccessDiagTextView);
        app.tapTop(R.id.getStartedTextView);
        Thread.sleep(250);
        SettingsDrawerTest.tapDialog(app, R.id.okTextView);
        EditText actions = (EditText) app.waitFor(R.id.actionsTakenEditText, 3000);
        actions.setText("Turned the lamp <on> from work");
        app.tapText(app.main.get().getString(R.string.next));

        // Gathering: each product's info is read, and after at least 2 s of wall-clock time the email is offered.
        Intent chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            app.idle(100);
            Thread.sleep(50);
            chooser = shadowOf(app.main.get()).getNextStartedActivity();
        }
        assertNotNull("no email offered", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"diagnostics@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Turned the lamp <on> from work"));
        assertEquals(Uri.parse("content://com.miraro.gmailattach.provider/diagnostics.blob"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] archive = Files.readAllBytes(new File(app.main.get().getCacheDir(), "diagnostics.blob").toPath());
        assertEquals("bplist00", new String(archive, 0, 8, StandardCharsets.US_ASCII));
        // The product's own statistics, read for the report.
        JSONObject stats = DeviceRegistry.getInstance().getCurrentHome().findDevice(devices.get(0).getAddress()).toDebugJson().getJSONObject("Accessory Stats");
        assertEquals(AppHarness.standIn(devices.get(0)).product().controllerCount(), stats.getInt("controllers"));

        // Offered only once every product of the home answered its info read (a failed or missing read ends in the error dialog); back on Support.
        app.waitFor(R.id.remoteAccessDiagTextView, 3000);

        // O6: to the background with a product in the home (onStop logs reachability and dimmer stats), and back.
        app.main.pause().stop();
        app.main.start().resume();
        app.waitFor(R.id.remoteAccessDiagTextView, 3000);

        // The product deleted (Edit product), diagnostics of the home with no products offer the email too (not the error dialog after 60 s).
        app.main.get().onBackPressed();
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        app.tapTop(R.id.deleteProductRelativeLayout);
        app.tapTop(R.id.deleteProductTextView);
        Thread.sleep(250);
        SettingsDrawerTest.tapDialog(app, R.id.okTextView);
        assertTrue(DeviceRegistry.getInstance().getCurrentHome().devicesList().isEmpty());
        SettingsDrawerTest.openFromDrawer(app, R.id.supportRelativeLayout);
        app.tapTop(R.id.remoteAccessDiagTextView);
        app.tapTop(R.id.getStartedTextView);
        Thread.sleep(250);
        SettingsDrawerTest.tapDialog(app, R.id.okTextView);
        ((EditText) app.waitFor(R.id.actionsTakenEditText, 3000)).setText("Deleted the lamp");
        app.tapText(app.main.get().getString(R.string.next));
        chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            app.idle(100);
            Thread.sleep(50);
            chooser = shadowOf(app.main.get()).getNextStartedActivity();
        }
        assertNotNull("home with no products: no email offered", chooser);
    }
}
