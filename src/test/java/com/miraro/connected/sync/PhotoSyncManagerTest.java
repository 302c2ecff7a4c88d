package com.miraro.connected.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import app.colors.CloudProvider;

import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.PreferenceStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoSyncManagerTest {

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aHomePhotoIsUploadedToTheChosenStorageAndFetchedBackOnLaunch() throws Exception {
        System.setProperty("cloud.storage.local", "true");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        setStatic(ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setStatic(DeviceRegistry.class, "instance", null);
        setStatic(PhotoSyncManager.class, "instance", null);
        PreferenceStore.clearAll();
        DeviceRegistry.getInstance().init();
        Home home = DeviceRegistry.getInstance().getCurrentHome();

        PhotoSyncManager photos = PhotoSyncManager.getInstance();
        photos.initServices();
        assertTrue(photos.shouldPromptLogin());
        photos.startLogin(CloudProvider.Dropbox);
        await(photos::isLoggedIn2);
        assertEquals(CloudProvider.Dropbox, photos.getSelectedServiceType());
        assertFalse(photos.shouldPromptLogin());

        File local = new File(main.getFilesDir(), home.getPhotoKey());
        File remote = new File(main.getFilesDir(), "cloud/Dropbox/photos/" + home.getPhotoKey());
        AppUtils.saveBitmapAsPng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), home.getPhotoKey());
        photos.queueDevicePhotoUpload(home);
        await(remote::exists);

        // A phone without the photo fetches it on launch.
        assertTrue(local.delete());
        photos.syncOnLaunch();
        await(local::exists);

        photos.queueRemoteDelete(home.getPhotoKey());
        await(() -> !remote.exists());

        photos.logout(true);
        assertFalse(photos.isLoggedIn2());
    }
}
