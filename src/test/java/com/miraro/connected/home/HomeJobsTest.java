package com.miraro.connected.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.sync.PhotoSyncManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Edit Home: manage users (I11), the home photo from the library (I3), the home location found by
 * autocomplete (I4) and its state's electricity rate (J7), deleting a home (I12; the last one
 * cannot be).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private final AppHarness app = new AppHarness();

    private String current() {
        return NavigationController.getInstance().getCurrentFragment().getClass().getSimpleName();
    }

    @Test
    public void homeIsEditedAndDeleted() throws Exception {
        AppHarness.startStandIns();
        AppHarness.pairIntoHome();
        // A second home saved on the phone.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HOME_MANAGER", 0);
        Set<String> homes = new HashSet<>(prefs.getStringSet("HOME_SET", new HashSet<>()));
        homes.add("{\"uuid\":\"home-2\",\"name\":\"Cabin\",\"devices\":{}}");
        prefs.edit().putStringSet("HOME_SET", homes).commit();
        DeviceRegistry.getInstance().init();
        // The user has once said no to photo backup.
        PhotoSyncManager.getInstance().dismissReminder();
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        assertEquals(2, DeviceRegistry.getInstance().getHomes().size());
        app.tapTop(R.id.overflowButton);
        app.tapText("Edit Home");

        // I11: manage users opens its screen.
        app.tapTop(R.id.manageUsersRelativeLayout);
        assertEquals("FragmentManageUsers", current());
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(500);

        // I3: photo -> library -> crop -> use photo.
        File image = new File(app.main.get().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        app.tapTop(R.id.productImageView);
        ShadowDialog.getLatestDialog().findViewById(R.id.photoLibraryLinearLayout).performClick();
        app.idle(500);
        ShadowActivity activity = shadowOf(app.main.get());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Thread.sleep(250);
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        app.idle(800);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentCropPhoto);
        app.tapTop(R.id.usePhotoButton);
        assertTrue(home.hasCustomPhoto());
        assertTrue(new File(app.main.get().getFilesDir(), home.getPhotoKey()).exists());

        // I4: location -> type part of an address -> pick the suggestion -> Done.
        app.tapTop(R.id.homeLocationRelativeLayout);
        ((EditText) app.top(R.id.addressEditText)).setText("Montgomery San Francisco");
        app.idle(3000);
        RecyclerView suggestions = (RecyclerView) app.top(R.id.suggestionsRecyclerView);
        assertEquals(1, suggestions.getAdapter().getItemCount());
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        suggestions.layout(0, 0, 1080, 1000);
        suggestions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listItemLinearLayout).performClick();
        app.idle(1000);
        app.tapTop(R.id.rightOptionText);
        app.idle(1000);
        assertEquals("600 Montgomery St, San Francisco, CA 94111, USA", home.getAddress().getFullText());
        assertEquals("CA", home.getAddress().getState());
        assertEquals("FragmentEditHome", current());
        assertTrue(((TextView) app.top(R.id.homeLocationTextView)).getText().toString().contains("600 Montgomery St"));

        // J7: California's rate (the cloud stand-in's EIA series: 29.8 cents per kWh) is fetched and shown.
        for (int i = 0; i < 50 && !((TextView) app.top(R.id.energyRateTextView)).getText().toString().startsWith("29.8"); i++) {
            app.idle(100);
        }
        assertEquals("29.8\u00A2 per kWh", ((TextView) app.top(R.id.energyRateTextView)).getText().toString());
        assertEquals(29.8, home.getEnergyInformation().getRate(), 1e-9);

        // I12: delete this home; the other stays, and the last one cannot be deleted.
        app.tapTop(R.id.deleteHomeRelativeLayout);
        app.tapTop(R.id.deleteHomeTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(800);
        assertEquals(1, DeviceRegistry.getInstance().getHomes().size());
        assertNotSame(home, DeviceRegistry.getInstance().getCurrentHome());
        assertEquals(1, prefs.getStringSet("HOME_SET", null).size());
        app.tapTop(R.id.deleteHomeRelativeLayout);
        app.tapTop(R.id.deleteHomeTextView);
        assertEquals(app.main.get().getString(R.string.delete_home_error), ShadowToast.getTextOfLatestToast());
    }
}
