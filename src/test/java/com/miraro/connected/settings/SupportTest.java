package com.miraro.connected.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drawer › Support: product help pages and video, help topics, terms, privacy and analytics, phone prerequisites. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static void collectWebViews(View v, List<WebView> out) {
        if (v instanceof WebView) {
            out.add((WebView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectWebViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The page the shown web screen loaded (its loader waits 500 ms). */
    private static String shownPage(AppHarness app) {
        app.idle(1000);
        List<WebView> views = new ArrayList<>();
        collectWebViews(app.main.get().getWindow().getDecorView(), views);
        assertFalse("no web page shown", views.isEmpty());
        return shadowOf(views.get(views.size() - 1)).getLastLoadedUrl();
    }

    private static void back(AppHarness app) throws InterruptedException {
        // The navigator throttles actions less than 200 ms apart (wall clock).
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(1000);
        Thread.sleep(250);
    }

    @Test
    public void supportPagesPrivacyAndPrerequisites() throws Exception {
        SettingsDrawerTest.startCloud();
        SettingsDrawerTest.saveEmptyHome();
        AppHarness app = new AppHarness();
        app.launch();
        app.idle(2000);
        SettingsDrawerTest.openFromDrawer(app, R.id.supportRelativeLayout);
        System.out.println("SUPPORT\n" + app.shownTexts());

        // A product's help page (the grid's first products).
        RecyclerView grid = (RecyclerView) app.waitFor(R.id.productRecyclerView, 3000);
        assertEquals(9, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("http://vendor.example/support/switch/", shownPage(app));
        back(app);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("https://vendor.example/support/outdoor-switch/", shownPage(app));
        back(app);

        // Help topics and terms (screen changes go through tapTop: the app drops one within 200 ms of wall-clock time of the last).
        app.tapTop(R.id.homeAssistantsLayout);
        assertEquals(app.main.get().getString(R.string.voice_assistant_support_url), shownPage(app));
        back(app);
        app.tapTop(R.id.searchAllTopicsTextView);
        assertEquals(app.main.get().getString(R.string.search_all_topics_support_url), shownPage(app));
        back(app);
        app.tapTop(R.id.termsOfUseTextView);
        assertEquals(app.main.get().getString(R.string.terms_of_use_support_url), shownPage(app));
        back(app);

        // Privacy: advanced analytics off (kept in the home's settings), then the policy.
        app.tapTop(R.id.privacyPolicyTextView);
        CompoundButton analytics = (CompoundButton) app.waitFor(R.id.advancedAnalyticsSwitch, 3000);
        assertTrue(analytics.isChecked());
        analytics.performClick();
        app.idle(500);
        assertFalse(DeviceRegistry.getInstance().isAdvancedAnalyticsEnabled());
        assertEquals(false, DeviceRegistry.getInstance().getSettingsJson().get("ADVANCED_ANALYTICS_ENABLED"));
        app.tapTop(R.id.privacyLinkTextView);
        assertEquals(app.main.get().getString(R.string.privacy_policy_url), shownPage(app));
        back(app);
        back(app);

        // Phone prerequisites: Bluetooth is on, so the row offers a restart, confirmed; app info opens the app's settings.
        assertTrue(app.shownTexts().contains(app.main.get().getString(R.string.restart_android_bluetooth_title)));
        app.tap(R.id.turnOnBleTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(500);
        assertEquals("BluetoothRestartDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        ShadowDialog.getLatestDialog().dismiss();
        app.idle(500);
        Thread.sleep(250);
        app.tap(R.id.appInfoTextView);
        Intent started = shadowOf(app.main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(app.main.get().getPackageName(), started.getData().getSchemeSpecificPart());
        Thread.sleep(250);

        // Back home: Drawer › About, Shop, Close application.
        back(app);
        SettingsDrawerTest.openFromDrawer(app, R.id.aboutRelativeLayout);
        assertEquals("http://vendor.example/inside/", shownPage(app));
        back(app);
        SettingsDrawerTest.openFromDrawer(app, R.id.shopRelativeLayout);
        assertEquals("https://store.vendor.example/", shownPage(app));
        back(app);
        SettingsDrawerTest.openDrawer(app);
        SettingsDrawerTest.tap(app, R.id.closeApplicationRelativeLayout);
        SettingsDrawerTest.tapDialog(app, R.id.okTextView);
        Intent close = shadowOf(app.main.get()).getNextStartedActivity();
        assertEquals("com.miraro.connected.main.ActivityCloseApplication", close.getComponent().getClassName());
    }
}
