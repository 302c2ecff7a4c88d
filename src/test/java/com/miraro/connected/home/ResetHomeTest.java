package com.miraro.connected.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.sync.SyncManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * I13: Settings › Reset home, confirmed: the home synced to the cloud is deleted there and on the
 * phone, and the app starts again at initial setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetHomeTest {

    /** Taps and lets the drawer slide (Robolectric draws no frames, which would drive the slide). */
    private static void tapDrawer(AppHarness app, int id) throws InterruptedException {
        // The app's navigation drops a tap within 200 ms of wall-clock time of a screen change.
        Thread.sleep(250);
        app.tap(id);
        DrawerLayout drawer = app.main.get().findViewById(R.id.drawerLayout);
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            app.idle(50);
        }
    }

    private static void tapDialog(AppHarness app, int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        app.idle(1000);
    }

    @Test
    public void resetHomeStartsAgain() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> paired = AppHarness.pairIntoHome("switch");
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);

        // Logged in to home sync (Settings › Login): the home is kept in the cloud.
        tapDrawer(app, R.id.hamburgerButton);
        tapDrawer(app, R.id.settingsRelativeLayout);
        app.tapTop(R.id.homeSyncRelativeLayout);
        app.tapTop(R.id.setupNowTextView);
        ShadowActivity.IntentForResult started = shadowOf(app.main.get()).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        shadowOf(app.main.get()).receiveResult(started.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        app.waitFor(R.id.doNotAddMyHomeLocationTextView, 20000);
        app.tapTop(R.id.doNotAddMyHomeLocationTextView);
        app.idle(2000);
        tapDialog(app, R.id.okTextView);
        String identity = CloudAuthManager.getInstance().getIdentityId();
        assertNotNull(AppHarness.appCloud().sync().account(identity));

        // Reset home, confirmed.
        app.tapTop(R.id.resetHomeRelativeLayout);
        app.tapTop(R.id.resetHomeTextView);
        tapDialog(app, R.id.okTextView);
        assertEquals(app.main.get().getString(R.string.reset_success), ((TextView) app.top(R.id.messageTextView)).getText().toString());
        assertNull(AppHarness.appCloud().sync().account(identity));
        assertFalse(SyncManager.getInstance().isLoggedIn());
        assertFalse(DeviceRegistry.getInstance().isDataValid());
        assertTrue(DeviceRegistry.getInstance().getCurrentHome().devicesList().isEmpty());
        assertFalse(paired.get(0).getConnection().isReachable());

        // After the message, initial setup starts.
        for (int i = 0; i < 150 && !(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSetup); i++) {
            app.idle(100);
            Thread.sleep(50);
        }
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSetup);
        app.waitFor(R.id.getStartedTextView, 3000);
    }
}
