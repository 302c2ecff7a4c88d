package com.miraro.connected.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.dialog.TurnOnWifiDialog;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.main.FragmentEditHome;
import com.miraro.connected.main.FragmentHome;
import com.miraro.connected.main.NavigationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A home without products: the tabs, the overflow menu's edit home, and the empty-home link that
 * starts adding the first product (jobs A8, A9, A10).
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardEmptyHomeJobsTest {

    @Test
    public void emptyHome() throws Exception {
        AppHarness.startStandIns();
        AppHarness.pairIntoHome();
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.tabLayout, 8000);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentHome);

        // A10: the tab strip selects each page; back returns to the dashboard.
        ViewPager pager = app.main.get().findViewById(R.id.viewPager);
        ViewGroup tabs = app.main.get().findViewById(R.id.tabLayout);
        tabs.getChildAt(1).performClick();
        app.idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(app.shownTexts().contains(app.main.get().getString(R.string.groups)));
        app.main.get().onBackPressed();
        app.idle(500);
        assertEquals(0, pager.getCurrentItem());

        // A9: overflow › Edit Home.
        app.tapTop(R.id.overflowButton);
        app.tapText("Edit Home");
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentEditHome);
        // The app's navigation refuses a pop within 200 ms (wall clock) of the last screen change.
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(500);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentHome);

        // A8: the empty home's link starts adding a product; its first step asks for Wi-Fi,
        // which is off here.
        app.tapTop(R.id.addProductsTextView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TurnOnWifiDialog && dialog.isShowing());
    }
}
