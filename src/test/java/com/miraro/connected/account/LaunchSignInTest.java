package com.miraro.connected.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.CompoundButton;

import app.auth.AmazonAuthManager;
import app.auth.CloudAuthManager;
import app.colors.ErrorCode;

import com.amazonaws.auth.AWSSessionCredentials;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.settings.SettingsDrawerTest;
import com.miraro.connected.sync.SyncManager;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.AppCloudStandIn;

/**
 * A launch with the sign-ins of an earlier session: silent Google sign-in and sync against the
 * cloud (P2), silent Amazon login at launch and on resume (P3), AWS session credentials reused
 * while more than 5 min remain and refreshed below that (P5), the Settings row with the sync error
 * (M5), and the startup counters and the background logging on stop (O6).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSignInTest {

    private static void await(AppHarness app, String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            app.idle(50);
            Thread.sleep(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Returning to the home screen syncs when the home changed (FragmentHome.onRevealed): let that end first. */
    private static void syncQuiet(AppHarness app) throws Exception {
        Field inProgress = SyncManager.class.getDeclaredField("syncInProgress");
        inProgress.setAccessible(true);
        app.idle(500);
        await(app, "sync ended", () -> {
            try {
                return !inProgress.getBoolean(SyncManager.getInstance());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void back(AppHarness app) throws InterruptedException {
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(1000);
    }

    private static AWSSessionCredentials credentials(AppHarness app) throws InterruptedException {
        AtomicReference<AWSSessionCredentials> got = new AtomicReference<>();
        CloudAuthManager.getInstance().getGoogleCredentials(new CloudAuthManager.CredentialsCallback() {
            public void onCredentialsReceived(AWSSessionCredentials c) { got.set(c); }
            public void onError() { }
        });
        await(app, "credentials", () -> got.get() != null);
        return got.get();
    }

    private static JSONObject storedSettings(String identity) throws Exception {
        JSONObject account = AppHarness.appCloud().sync().account(identity);
        return account.getJSONObject("userData").getJSONObject("homeManagerData");
    }

    @Test
    public void launchSignsInSilentlySyncsAndRefreshesCredentials() throws Exception {
        SettingsDrawerTest.startCloud();
        SettingsDrawerTest.saveEmptyHome();
        // An earlier session: logged in to sync with Google, and voice authorized with Amazon.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SYNC_MANAGER", 0).edit().putBoolean("SYNC_LOGGED_IN", true).commit();
        GoogleSignInApi.signInLocalUser(context, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
        context.getSharedPreferences("com.amazon.identity.auth.device.local", 0).edit().putString("access_token", "Atza|earlier-session").commit();

        AppHarness app = new AppHarness();
        app.launch();
        SyncManager sync = SyncManager.getInstance();
        await(app, "synced at launch", () -> sync.getLastSyncTimestamp() > 0);
        app.waitFor(R.id.hamburgerButton, 5000);

        // P2: the silent sign-in's identity synced the saved home to the cloud.
        String identity = CloudAuthManager.getInstance().getIdentityId();
        assertTrue(identity, identity.startsWith("us-east-1:"));
        assertNull(sync.getLastError());
        JSONObject home = AppHarness.appCloud().sync().account(identity).getJSONObject("homeData");
        assertEquals("home-1", home.getString("uuid"));
        assertEquals("My Home", home.getString("name"));

        // P3: the Amazon token of the earlier session logs in silently and gives an Amazon identity.
        assertTrue(AmazonAuthManager.getInstance().isAuthorized());
        await(app, "amazon identity", () -> CloudAuthManager.getInstance().getAmazonCredentialsProvider() != null);
        assertTrue(CloudAuthManager.getInstance().getAmazonCredentialsProvider().getIdentityId().startsWith("us-east-1:"));

        // O6: startup counters written around DeviceManager.init, home counts on start.
        SharedPreferences startup = context.getSharedPreferences("startupAnalytics", 0);
        assertEquals(1, startup.getInt("DMSuccessCount", -1));
        assertEquals(1, startup.getInt("DMSuccessStreak", -1));
        assertEquals(0, startup.getInt("DMFailCount", -1));
        assertEquals(0, startup.getInt("DMFailStreak", -1));
        assertEquals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), startup.getString("DMGoodAndroidID", null));
        assertTrue(context.getSharedPreferences("SHARED_PREFS_ANALYTICS", 0).contains("AHM_DEVICES_CNT_ALL_HMS"));

        // M5: Settings shows when the home last synced.
        SettingsDrawerTest.openFromDrawer(app, R.id.settingsRelativeLayout);
        long synced = sync.getLastSyncTimestamp();
        assertTrue(app.shownTexts(), app.shownTexts().contains("Last synced " + DateFormat.format("M/dd/yy h:mm a", synced) + "\n"));
        back(app);
        syncQuiet(app);

        // P5: more than 5 min left, the session is reused; the cloud checks the signatures made with it.
        AWSSessionCredentials session = credentials(app);
        assertSame(session, credentials(app));
        AppHarness.appCloud().trust(session.getAWSAccessKeyId(), session.getAWSSecretKey());
        SettingsDrawerTest.openFromDrawer(app, R.id.supportRelativeLayout);
        app.tapTop(R.id.privacyPolicyTextView);
        CompoundButton analytics = (CompoundButton) app.waitFor(R.id.advancedAnalyticsSwitch, 3000);
        analytics.performClick();
        await(app, "analytics off synced", () -> {
            try {
                return !storedSettings(identity).optBoolean("ADVANCED_ANALYTICS_ENABLED", true);
            } catch (Exception e) {
                return false;
            }
        });
        // Less than 5 min left: a silent sign-in gets a new session first.
        CloudAuthManager.getInstance().getGoogleCredentialsProvider().setSessionCredentialsExpiration(new Date(System.currentTimeMillis() + 4 * 60 * 1000));
        AWSSessionCredentials renewed = credentials(app);
        assertNotEquals(session.getAWSAccessKeyId(), renewed.getAWSAccessKeyId());
        assertEquals(identity, CloudAuthManager.getInstance().getIdentityId());

        // M5 error path: the cloud can't be reached; the Settings row shows the sync error.
        String cloudUrl = System.getProperty(AppCloudStandIn.BASE_URL_PROPERTY);
        System.setProperty(AppCloudStandIn.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        try {
            syncQuiet(app);
            analytics.performClick();
            await(app, "sync error", () -> sync.getLastError() != null);
            back(app);
            back(app);
            syncQuiet(app);
            SettingsDrawerTest.openFromDrawer(app, R.id.settingsRelativeLayout);
        } finally {
            System.setProperty(AppCloudStandIn.BASE_URL_PROPERTY, cloudUrl);
        }
        assertFalse(storedSettings(identity).optBoolean("ADVANCED_ANALYTICS_ENABLED", true));
        String error = app.main.get().getString(R.string.EC__Sync, ErrorCode.Sync_ConnectionError.getDisplayCode());
        assertTrue(app.shownTexts(), app.shownTexts().contains(error + "\n"));

        // O6 and P3: to the background (onStop logs reachability and dimmer stats) and back (Amazon onResume).
        app.main.pause().stop();
        app.main.start().resume();
        app.idle(500);
        assertTrue(AmazonAuthManager.getInstance().isAuthorized());
        assertNotNull(app.main.get().findViewById(R.id.lastSyncTimeTextView));
    }
}
