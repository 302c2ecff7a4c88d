package com.miraro.connected.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.CloudAuthManager;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.sync.SyncManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drawer › Settings › Login (Google sign-in, sync), the account row and last sync, Account › Log out (M1-M4, P1, P4); the synced data changed dialog (A12). */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerTest {

    /** A saved home with no products, so the launch goes to FragmentHome. */
    public static void saveEmptyHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("HOME_MANAGER", 0).edit()
                .putStringSet("HOME_SET", Collections.singleton("{\"uuid\":\"home-1\",\"name\":\"My Home\",\"devices\":{}}")).commit();
    }

    /** Taps the hamburger and lets the drawer slide open. */
    public static void openDrawer(AppHarness app) {
        tap(app, R.id.hamburgerButton);
    }

    /** Taps and lets the drawer slide (Robolectric draws no frames, which would drive the slide). */
    public static void tap(AppHarness app, int id) {
        app.tap(id);
        pumpDrawer(app);
    }

    public static void pumpDrawer(AppHarness app) {
        DrawerLayout drawer = app.main.get().findViewById(R.id.drawerLayout);
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            app.idle(50);
        }
    }

    /** Opens a drawer row's screen; the drawer stays over it until back closes it (closeDrawer). */
    public static void openFromDrawer(AppHarness app, int row) throws InterruptedException {
        // The navigator throttles actions less than 200 ms apart (wall clock).
        Thread.sleep(250);
        openDrawer(app);
        Thread.sleep(250);
        tap(app, row);
        Thread.sleep(250);
        DrawerLayout drawer = app.main.get().findViewById(R.id.drawerLayout);
        if (drawer.isDrawerVisible(app.main.get().findViewById(R.id.drawerContainer))) {
            app.main.get().onBackPressed();
            pumpDrawer(app);
        }
    }

    public static void tapDialog(AppHarness app, int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        app.idle(1000);
    }

    /** The cloud stand-in; these jobs need no relay, whose fixed ports another test run may hold. */
    public static void startCloud() throws Exception {
        try {
            AppHarness.startStandIns();
        } catch (java.net.BindException relayPortsTaken) {
            // the cloud server and its settings are up by then
        }
    }

    @Test
    public void loginFromSettingsSyncsThenAccountLogsOut() throws Exception {
        startCloud();
        saveEmptyHome();
        AppHarness app = new AppHarness();
        app.launch();
        app.idle(2000);
        openFromDrawer(app, R.id.settingsRelativeLayout);
        assertTrue(app.shownTexts().contains("Login\n"));

        // Login: the home sync screen, Google sign-in (the stand-in signs in the local user), sync.
        // Screen changes go through tapTop: the app drops one within 200 ms of wall-clock time of the last.
        app.tapTop(R.id.homeSyncRelativeLayout);
        app.tapTop(R.id.setupNowTextView);
        ShadowActivity.IntentForResult started = shadowOf(app.main.get()).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        shadowOf(app.main.get()).receiveResult(started.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // Sign-in and sync take real time; the home location question follows the sync's outcome.
        app.waitFor(R.id.doNotAddMyHomeLocationTextView, 20000);
        app.tapTop(R.id.doNotAddMyHomeLocationTextView);
        app.idle(2000);
        // The synced home data changed: the app tells so.
        assertEquals("Sync update.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        tapDialog(app, R.id.okTextView);
        String identity = CloudAuthManager.getInstance().getIdentityId();
        assertTrue(identity, identity.startsWith("us-east-1:"));
        assertTrue(SyncManager.getInstance().isLoggedIn());
        long synced = SyncManager.getInstance().getLastSyncTimestamp();
        assertTrue(synced > 0);
        assertNull(SyncManager.getInstance().getLastError());
        assertTrue(app.shownTexts(), app.shownTexts().contains("Account\nlocal.user@localhost\n"));

        // The last-sync line shows while logged in (built when the login event arrives, before the sync ends).
        assertTrue(app.shownTexts(), app.shownTexts().contains("Last synced "));

        // Account › Log out, confirmed.
        app.tapTop(R.id.homeSyncRelativeLayout);
        assertTrue(app.shownTexts().contains("local.user@localhost"));
        app.tapTop(R.id.logOutTextView);
        tapDialog(app, R.id.okTextView);
        assertNull(CloudAuthManager.getInstance().getIdentityId());
        assertFalse(SyncManager.getInstance().isLoggedIn());
        assertTrue(app.shownTexts(), app.shownTexts().contains("Login\n"));
        assertFalse(app.shownTexts().contains("Last synced"));
    }
}
