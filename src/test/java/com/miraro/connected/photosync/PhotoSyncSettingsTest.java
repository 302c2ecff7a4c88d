package com.miraro.connected.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.colors.CloudProvider;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.FragmentPhotoSync;
import com.miraro.connected.main.FragmentPhotoSyncAccount;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.settings.SettingsDrawerTest;
import com.miraro.connected.sync.PhotoSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * L1, L2: Settings › Photo sync (off) › a provider signs in and the row turns on with its name;
 * the account screen shows the login and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncSettingsTest {

    private final AppHarness app = new AppHarness();

    public static View top(AppHarness app, int id) {
        List<View> out = new ArrayList<>();
        shown(app.main.get().getWindow().getDecorView(), id, out);
        assertFalse("not shown: " + app.main.get().getResources().getResourceEntryName(id) + "\n" + app.shownTexts(), out.isEmpty());
        return out.get(out.size() - 1);
    }

    private static void shown(View view, int id, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), id, out);
    }

    /** Taps as a user would: the navigator refuses a second action within 200 ms of real time. */
    public static void tapTop(AppHarness app, int id) throws InterruptedException {
        Thread.sleep(250);
        top(app, id).performClick();
        app.idle(800);
    }

    static void confirmDialog(AppHarness app) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.okTextView).performClick();
        app.idle(800);
    }

    /** The drawer's Settings item. */
    public static void openSettings(AppHarness app) throws InterruptedException {
        Thread.sleep(250);
        SettingsDrawerTest.openDrawer(app);
        Thread.sleep(250);
        SettingsDrawerTest.tap(app, R.id.settingsRelativeLayout);
    }

    private String row(int id) {
        return ((TextView) top(app, id)).getText().toString();
    }

    @Test
    public void pickProviderThenLogOut() throws Exception {
        AppHarness.startStandIns();
        AppHarness.pairIntoHome();
        app.launch();
        for (int i = 0; i < 75 && !(NavigationController.getInstance().getCurrentFragment() instanceof FragmentHome); i++) {
            app.idle(200);
        }
        app.idle(500);

        openSettings(app);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSettings);
        assertEquals(app.main.get().getString(R.string.off), row(R.id.photoSyncLeftTextView));

        // L1: the provider list; Box signs in and the settings row shows it.
        tapTop(app, R.id.photoSyncRelativeLayout);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentPhotoSync);
        tapTop(app, R.id.boxLinearLayout);
        app.idle(1500);
        PhotoSyncManager photos = PhotoSyncManager.getInstance();
        assertTrue(photos.isLoggedIn());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSettings);
        assertEquals(app.main.get().getString(R.string.on), row(R.id.photoSyncLeftTextView));
        assertEquals("Box", row(R.id.photoSyncRightTextView));
        assertEquals(CloudProvider.Box.ordinal(), ((Number) DeviceRegistry.getInstance().getSetting(DeviceRegistry.SettingKey.PhotoSyncServiceType)).intValue());

        // L2: the account shows the provider's login; logging out turns the row off.
        tapTop(app, R.id.photoSyncRelativeLayout);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentPhotoSyncAccount);
        assertEquals(photos.getUserLogin(), row(R.id.userNameTextView));
        assertFalse(photos.getUserLogin().isEmpty());
        tapTop(app, R.id.logOutTextView);
        confirmDialog(app);
        assertFalse(photos.isLoggedIn());
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentSettings);
        assertEquals(app.main.get().getString(R.string.off), row(R.id.photoSyncLeftTextView));
    }
}
