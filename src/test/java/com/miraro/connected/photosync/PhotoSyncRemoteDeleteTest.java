package com.miraro.connected.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.sync.PhotoSyncManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * L5: with photo sync on, a product's new photo is backed up as it is set, and deleting the
 * product deletes its photo from the cloud too.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncRemoteDeleteTest {

    private final AppHarness app = new AppHarness();

    private static Class<?> screen() {
        return NavigationController.getInstance().getCurrentFragment().getClass();
    }

    @Test
    public void productPhotoBackedUpThenDeletedWithTheProduct() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> devices = AppHarness.pairIntoHome("switch");
        devices.get(0).getConnection().setBleAllowed(true);
        devices.get(0).getConnection().onInitialized();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.launch();
        app.waitFor(R.id.viewProductType, 15000);
        AbstractDevice device = DeviceRegistry.getInstance().getCurrentHome().findDevice(devices.get(0).getAddress());

        // Photo sync on with Dropbox.
        PhotoSyncSettingsTest.openSettings(app);
        app.tapTop(R.id.photoSyncRelativeLayout);
        app.tapTop(R.id.dropboxLinearLayout);
        app.idle(1500);
        assertTrue(PhotoSyncManager.getInstance().isLoggedIn());
        assertEquals(FragmentSettings.class, screen());
        Thread.sleep(250);
        NavigationController.getInstance().getCurrentFragment().onBackPressed();
        app.idle(800);
        assertEquals(FragmentHome.class, screen());

        // Edit product › photo › library, cropped: saved and backed up.
        File image = new File(app.main.get().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        app.tapTop(R.id.nameTextView);
        app.tapTop(R.id.overflowButton);
        app.tapTop(R.id.editProductRelativeLayout);
        app.tapTop(R.id.productImageView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.photoLibraryLinearLayout).performClick();
        app.idle(500);
        ShadowActivity activity = shadowOf(app.main.get());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        Thread.sleep(250);
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        app.idle(800);
        assertEquals(FragmentCropPhoto.class, screen());
        app.tapTop(R.id.usePhotoButton);
        app.idle(1000);
        File local = new File(app.main.get().getFilesDir(), device.getRectangleImageName());
        File backup = new File(app.main.get().getFilesDir(), "cloud/Dropbox/photos/" + device.getRectangleImageName());
        assertTrue(local.exists());
        assertTrue(backup.exists());

        // Deleting the product deletes its photo here and in the cloud.
        app.tapTop(R.id.deleteProductRelativeLayout);
        app.tapTop(R.id.deleteProductTextView);
        Thread.sleep(250);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(2000);
        assertFalse(local.exists());
        assertFalse(backup.exists());
    }
}
