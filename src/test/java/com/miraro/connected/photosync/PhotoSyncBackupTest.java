package com.miraro.connected.photosync;

import static com.miraro.connected.photosync.PhotoSyncSettingsTest.tapTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.FragmentPhotoSyncSelect;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.sync.PhotoSyncManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * L3: a home photo picked and cropped offers photo sync first: picking a provider signs in and
 * backs the photo up; after logging out, skipping keeps the photo on the phone only.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncBackupTest {

    private final AppHarness app = new AppHarness();

    private void tapText(String text) throws InterruptedException {
        List<View> out = new ArrayList<>();
        find(app.main.get().getWindow().getDecorView(), text, out);
        assertFalse("no text " + text + " in\n" + app.shownTexts(), out.isEmpty());
        Thread.sleep(250);
        out.get(out.size() - 1).performClick();
        app.idle(800);
    }

    private static void find(View view, String text, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, out);
    }

    /** Edit home › photo › library: the picked image opens the crop screen; Use photo. */
    private void pickAndCrop(File image) throws InterruptedException {
        tapTop(app, R.id.productImageView);
        Thread.sleep(250);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.photoLibraryLinearLayout).performClick();
        app.idle(500);
        ShadowActivity activity = shadowOf(app.main.get());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Thread.sleep(250);
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentCropPhoto);
        tapTop(app, R.id.usePhotoButton);
    }

    @Test
    public void backUpOrSkip() throws Exception {
        AppHarness.startStandIns();
        AppHarness.pairIntoHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.launch();
        for (int i = 0; i < 75 && !(NavigationController.getInstance().getCurrentFragment() instanceof FragmentHome); i++) {
            app.idle(200);
        }
        app.idle(500);
        File image = new File(app.main.get().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        String key = DeviceRegistry.getInstance().getCurrentHome().getPhotoKey();
        File local = new File(app.main.get().getFilesDir(), key);
        File backup = new File(app.main.get().getFilesDir(), "cloud/Dropbox/photos/" + key);

        tapTop(app, R.id.overflowButton);
        tapText("Edit Home");

        // Not signed in: after the crop the provider choice comes first; Dropbox signs in and the
        // photo is saved and backed up.
        pickAndCrop(image);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentPhotoSyncSelect);
        tapTop(app, R.id.dropboxLinearLayout);
        app.idle(1500);
        assertTrue(PhotoSyncManager.getInstance().isLoggedIn());
        assertTrue(local.exists());
        assertTrue(backup.exists());
        assertEquals(local.length(), backup.length());

        // Logged out again: the choice comes back; skipping keeps the new photo on the phone only
        // and stops the reminder.
        PhotoSyncManager.getInstance().logout(true);
        app.idle(500);
        assertTrue(backup.delete());
        assertTrue(local.delete());
        pickAndCrop(image);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentPhotoSyncSelect);
        tapTop(app, R.id.dontWantToSyncPhotosTextView);
        app.idle(1000);
        assertTrue(local.exists());
        assertFalse(backup.exists());
        assertTrue(PhotoSyncManager.getInstance().isDontRemindMe());
        assertFalse(PhotoSyncManager.getInstance().shouldPromptLogin());
    }
}
