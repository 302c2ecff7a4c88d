package com.miraro.connected.voice;

import static com.miraro.connected.voice.VoiceEnableTest.screen;
import static com.miraro.connected.voice.VoiceEnableTest.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.FragmentHome;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * K6: signed in while the voice cloud answers with a server error (reachable, so not the
 * no-internet error; no voice user loaded yet): linking shows its error, and deleting a product
 * shows the error screen with force delete, and force delete, confirmed, removes the product from
 * the home and returns home.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceForceDeleteTest {

    private final AppHarness app = new AppHarness();

    @Test
    public void forceDeleteWhileVoiceCloudFails() throws Exception {
        AbstractDevice device = VoiceEnableTest.launchWithWifiSwitch(app);
        Home home = DeviceRegistry.getInstance().getCurrentHome();

        // Signed in, but the voice accessories can't be loaded: linking shows its error, and OK backs out.
        AppHarness.appCloud().voice().failRequests(true);
        VoiceEnableTest.signIn(app);
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            app.idle(200);
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull("no error dialog", error);
        assertTrue(error.isShowing());
        assertEquals(app.main.get().getString(R.string.alexa_link_error_title), ((TextView) error.findViewById(R.id.titleTextView)).getText().toString());
        // The navigation throttle (200 ms of wall time) refuses a back press that follows the screen change too soon.
        Thread.sleep(250);
        error.findViewById(R.id.okTextView).performClick();
        app.idle(800);
        assertNotEquals(FragmentLinkingProducts.class, screen());
        for (int i = 0; i < 5 && screen() != FragmentHome.class; i++) {
            VoiceEnableTest.back(app);
        }
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        app.tapTop(R.id.deleteProductRelativeLayout);
        app.tapTop(R.id.deleteProductTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        assertEquals(FragmentHomeAssistantError.class, waitScreen(app, FragmentHomeAssistantError.class, 5000));
        assertFalse(app.shownTexts().contains(app.main.get().getString(R.string.no_internet_connection)));
        assertNotNull(home.findDevice(device.getAddress()));
        assertEquals(View.VISIBLE, app.top(R.id.forceDeleteTextView).getVisibility());

        app.tapTop(R.id.forceDeleteTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        assertEquals(FragmentHome.class, waitScreen(app, FragmentHome.class, 5000));
        app.idle(3000);
        assertNull(home.findDevice(device.getAddress()));
        String saved = String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences("HOME_MANAGER", 0).getStringSet("HOME_SET", null));
        assertFalse(saved, saved.contains(device.getAddress()));
    }
}
