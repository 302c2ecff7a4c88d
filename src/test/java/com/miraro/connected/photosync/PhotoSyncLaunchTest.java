package com.miraro.connected.photosync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.colors.CloudProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.settings.SettingsDrawerTest;
import com.miraro.connected.sync.PhotoSyncManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * L5: signed in to sync and to photo sync (Dropbox) in an earlier session, the app's start fetches
 * the home's photo that another phone backed up, from the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncLaunchTest {

    @Test
    public void launchFetchesTheHomesPhotoFromTheCloud() throws Exception {
        SettingsDrawerTest.startCloud();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SYNC_MANAGER", 0).edit().putBoolean("SYNC_LOGGED_IN", true).commit();
        GoogleSignInApi.signInLocalUser(context, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
        AppHarness.pairIntoHome();
        PhotoSyncManager photos = PhotoSyncManager.getInstance();
        photos.initServices();
        photos.startLogin(CloudProvider.Dropbox);
        for (int i = 0; i < 100 && !photos.isLoggedIn(); i++) {
            Thread.sleep(20);
        }
        assertTrue(photos.isLoggedIn());
        // The login's own fetch of missing photos (none in the cloud yet) ends.
        Thread.sleep(1000);
        // The home's photo is in the cloud only.
        String key = DeviceRegistry.getInstance().getCurrentHome().getPhotoKey();
        File remote = new File(context.getFilesDir(), "cloud/Dropbox/photos/" + key);
        File local = new File(context.getFilesDir(), key);
        assertTrue(remote.getParentFile().isDirectory() || remote.getParentFile().mkdirs());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", remote);
        assertFalse(local.exists());

        AppHarness app = new AppHarness();
        app.launch();
        // The splash comes first; it fetches the photo as it syncs.
        app.waitFor(R.id.logoSpacerTopView, 1000);
        for (int i = 0; i < 100 && !local.exists(); i++) {
            app.idle(100);
        }
        assertTrue(local.exists());
        app.waitFor(R.id.hamburgerButton, 10000);
    }
}
