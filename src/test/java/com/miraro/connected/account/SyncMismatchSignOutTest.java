package com.miraro.connected.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.auth.CloudAuthManager;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.settings.SettingsDrawerTest;
import com.miraro.connected.sync.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * P4, forced: the home last synced under another cloud identity, so the launch sync's answer is
 * held back (SyncError) and the default sync callback signs the user out; Settings offers Login.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMismatchSignOutTest {

    @Test
    public void launchSyncUnderAnotherIdentitySignsOut() throws Exception {
        SettingsDrawerTest.startCloud();
        SettingsDrawerTest.saveEmptyHome();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SYNC_MANAGER", 0).edit().putBoolean("SYNC_LOGGED_IN", true)
                .putString("SYNC_COGNITO_ID", "us-east-1:00000000-0000-0000-0000-000000000000").commit();
        GoogleSignInApi.signInLocalUser(context, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");

        AppHarness app = new AppHarness();
        app.launch();
        SyncManager sync = SyncManager.getInstance();
        for (int i = 0; i < 300 && sync.isLoggedIn(); i++) {
            app.idle(50);
            Thread.sleep(50);
        }
        assertFalse(sync.isLoggedIn());
        assertNull(CloudAuthManager.getInstance().getIdentityId());
        assertEquals(0, sync.getLastSyncTimestamp());
        app.idle(500);
        assertEquals(app.main.get().getString(R.string.sync_error_toast), ShadowToast.getTextOfLatestToast());

        SettingsDrawerTest.openFromDrawer(app, R.id.settingsRelativeLayout);
        assertTrue(app.shownTexts(), app.shownTexts().contains("Login\n"));
        assertFalse(app.shownTexts().contains("Last synced"));
    }
}
