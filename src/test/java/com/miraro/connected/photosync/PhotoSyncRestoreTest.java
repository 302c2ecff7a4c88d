package com.miraro.connected.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.colors.CloudProvider;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.FragmentPhotoSyncLoadCustomPhotos;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.utilities.NetworkMonitor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * L4: a new phone's onboarding restores the account's home, whose photos another phone synced to
 * Dropbox: the custom photos step signs in to Dropbox and the home's photo is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncRestoreTest {

    private final AppHarness app = new AppHarness();

    private Class<?> waitScreen(Class<?> expected, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && NavigationController.getInstance().getCurrentFragment().getClass() != expected) {
            app.idle(100);
            Thread.sleep(20);
        }
        return NavigationController.getInstance().getCurrentFragment().getClass();
    }

    @Test
    public void onboardingLoadsTheHomesPhotos() throws Exception {
        AppHarness.startStandIns();
        // The phone has what onboarding checks first: permissions, location, a network.
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.launch();
        NetworkMonitor.getInstance(context).onNetworkChanged();
        app.idle(1000);
        app.tapTop(R.id.getStartedTextView);
        app.tapTop(R.id.setupNowTextView);
        ShadowActivity main = shadowOf(app.main.get());
        ShadowActivity.IntentForResult signIn = main.getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
        Intent account = shadowOf(hub).getResultIntent();
        CognitoCachingCredentialsProvider identity = new CognitoCachingCredentialsProvider(ActivityMain.getAppContext(),
                "us-east-1:YOUR_GOOGLE_IDENTITY_POOL_ID", Regions.US_EAST_1);
        identity.setLogins(Collections.singletonMap("accounts.google.com",
                Auth.GoogleSignInApi.getSignInResultFromIntent(account).getSignInAccount().getIdToken()));

        // Another phone synced the home and chose Dropbox for its photos, where the home's photo is.
        Home synced = new Home();
        synced.setName("Beach House");
        String hex = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        AppHarness.appCloud().sync().store(identity.getIdentityId(), synced.toJson().put("version", 2L));
        AppHarness.appCloud().sync().account(identity.getIdentityId()).put("userData", new JSONObject().put("version", 2L)
                .put("pairingId", "AA:BB:CC:DD:EE:FF").put("publicKey", hex).put("privateKey", hex)
                .put("homeManagerData", new JSONObject().put("PHOTO_SYNC_SERVICE_TYPE", CloudProvider.Dropbox.ordinal())));
        File cloud = new File(app.main.get().getFilesDir(), "cloud/Dropbox/photos/" + synced.getPhotoKey());
        assertTrue(cloud.getParentFile().mkdirs() || cloud.getParentFile().isDirectory());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", cloud);
        main.receiveResult(signIn.intent, shadowOf(hub).getResultCode(), account);
        app.idle(1000);

        app.waitFor(R.id.doNotAddMyHomeLocationTextView, 15000);
        app.tapTop(R.id.doNotAddMyHomeLocationTextView);
        assertEquals(FragmentPhotoSyncLoadCustomPhotos.class, waitScreen(FragmentPhotoSyncLoadCustomPhotos.class, 5000));
        File local = new File(app.main.get().getFilesDir(), synced.getPhotoKey());
        assertFalse(local.exists());
        app.tapTop(R.id.loadCustomPhotosTextView);
        assertEquals(FragmentHome.class, waitScreen(FragmentHome.class, 10000));
        assertTrue(PhotoSyncManager.getInstance().isLoggedIn());
        assertEquals(synced.getUuid(), DeviceRegistry.getInstance().getCurrentHome().getUuid());
        for (int i = 0; i < 50 && !local.exists(); i++) {
            app.idle(100);
            Thread.sleep(20);
        }
        assertEquals(64, BitmapFactory.decodeFile(local.getPath()).getWidth());
    }
}
