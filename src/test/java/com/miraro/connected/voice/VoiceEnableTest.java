package com.miraro.connected.voice;

import static com.miraro.connected.photosync.PhotoSyncSettingsTest.openSettings;
import static com.miraro.connected.photosync.PhotoSyncSettingsTest.tapTop;
import static com.miraro.connected.photosync.PhotoSyncSettingsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.auth.AmazonAuthManager;

import com.cyritro.gattoip.P_GoIPUtils;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * K1-K5: Settings › Home assistant: the intro, sign in with Amazon, linking the home's products,
 * the enabled screen with its setup guide, the account with switching accounts, log out, and a
 * deep link (K8).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceEnableTest {

    private final AppHarness app = new AppHarness();

    /** Settings › voice control › get started › sign in with Amazon. */
    static void signIn(AppHarness app) throws InterruptedException {
        openSettings(app);
        app.tapTop(R.id.homeAssistantRelativeLayout);
        app.tapTop(R.id.getStartedTextView);
        app.tapTop(R.id.signInNowTextView);
    }

    /** Launches the app on a home whose switch was given its Wi-Fi in setup; the home's copy of the switch. */
    public static AbstractDevice launchWithWifiSwitch(AppHarness app) throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("switch");
        AppHarness.joinWifi(devices.get(0));
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AppHarness.awaitWifi(devices.get(0));
        return DeviceRegistry.getInstance().getCurrentHome().findDevice(devices.get(0).getAddress());
    }

    static void back(AppHarness app) throws InterruptedException {
        Thread.sleep(250);
        NavigationController.getInstance().getCurrentFragment().onBackPressed();
        app.idle(800);
    }

    static Class<?> screen() {
        return NavigationController.getInstance().getCurrentFragment().getClass();
    }

    static Class<?> waitScreen(AppHarness app, Class<?> expected, long millis) {
        // The app's work with the cloud takes real time too: wait out both clocks.
        long deadline = System.currentTimeMillis() + millis;
        for (long t = 0; screen() != expected && (t < millis || System.currentTimeMillis() < deadline); t += 200) {
            app.idle(200);
        }
        return screen();
    }

    static String userId() throws Exception {
        return P_GoIPUtils.toHexString(MessageDigest.getInstance("SHA-1")
                .digest(AmazonAuthManager.getInstance().getEmail().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void enableVoiceLinkProductsAndLogOut() throws Exception {
        AppHarness.startStandIns();
        AppHarness.pairIntoHome("switch");
        app.launch();
        app.waitFor(R.id.dashboardRecyclerView, 15000);
        openSettings(app);
        assertEquals(app.main.get().getString(R.string.enable_home_assistant),
                ((TextView) top(app, R.id.homeAssistantLeftTextView)).getText().toString());

        // K1: the intro, then sign in with Amazon.
        tapTop(app, R.id.homeAssistantRelativeLayout);
        assertEquals(FragmentHomeAssistant.class, screen());
        tapTop(app, R.id.getStartedTextView);
        assertEquals(FragmentSingleSignIn.class, screen());
        tapTop(app, R.id.signInNowTextView);
        app.idle(1500);
        assertTrue(AmazonAuthManager.getInstance().isAuthorized());
        assertTrue(VoiceAccessoryManager.getInstance().isLoggedIn(app.main.get()));

        // K2: linking runs over the home's products; a switch reached only over Bluetooth can't be
        // linked, so none is, and the cloud was asked to resync the user's devices.
        assertEquals(FragmentNoProductsLinked.class, waitScreen(app, FragmentNoProductsLinked.class, 10000));
        String userId = userId();
        assertTrue(AppHarness.appCloud().voice().syncRequestsOf(userId) > 0);
        assertTrue(AppHarness.appCloud().voice().accessoriesOf(userId).isEmpty());
        tapTop(app, R.id.cancelSetupTextView);
        assertEquals(FragmentSettings.class, screen());
        assertEquals(app.main.get().getString(R.string.home_assistant),
                ((TextView) top(app, R.id.homeAssistantLeftTextView)).getText().toString());

        // K3: the enabled screen shows the account and opens the setup guide.
        tapTop(app, R.id.homeAssistantRelativeLayout);
        assertEquals(FragmentEnabled.class, screen());
        assertEquals(AmazonAuthManager.getInstance().getEmail(), ((TextView) top(app, R.id.userNameTextView)).getText().toString());
        assertFalse(AmazonAuthManager.getInstance().getEmail().isEmpty());
        tapTop(app, R.id.activateHomeAssistRelativeLayout);
        assertEquals(FragmentLearnMore.class, screen());
        back(app);
        assertEquals(FragmentEnabled.class, screen());

        // K4, K5: the account; how to switch accounts and its page.
        tapTop(app, R.id.userNameTextView);
        assertEquals(FragmentAccount.class, screen());
        tapTop(app, R.id.learnAboutSwitchingAccountTextView);
        assertEquals(FragmentSwitchingYourAccount.class, screen());
        TextView link = (TextView) top(app, R.id.switchingYourAccountTextView);
        Spanned text = (Spanned) link.getText();
        Thread.sleep(250);
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        app.idle(800);
        assertEquals(FragmentSwitchingYourAccountMoreInformation.class, screen());
        back(app);
        back(app);
        assertEquals(FragmentAccount.class, screen());

        // K4: log out: the user's accessories are removed from the voice cloud and Amazon signs out.
        tapTop(app, R.id.logOutTextView);
        // The confirmation opens once the app's connectivity check (a request on a background thread) has answered.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            app.idle(200);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.okTextView).performClick();
        assertEquals(FragmentSettings.class, waitScreen(app, FragmentSettings.class, 10000));
        assertFalse(VoiceAccessoryManager.getInstance().isLoggedIn(app.main.get()));
        assertFalse(AmazonAuthManager.getInstance().isAuthorized());
        assertEquals(app.main.get().getString(R.string.enable_home_assistant),
                ((TextView) top(app, R.id.homeAssistantLeftTextView)).getText().toString());

        // K8: a deep link opens the voice screen for the login state, over Settings.
        back(app);
        assertEquals(FragmentHome.class, screen());
        Thread.sleep(250);
        app.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://home.example/googleHome")));
        app.idle(800);
        assertEquals(FragmentHomeAssistant.class, screen());
        assertTrue(NavigationController.getInstance().findFragmentByTag(FragmentSettings.class.getName()) != null);
    }
}
