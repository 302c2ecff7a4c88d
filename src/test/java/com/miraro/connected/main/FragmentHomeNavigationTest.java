package com.miraro.connected.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import app.drawer.NavigationDrawerFragment;
import app.screen.BaseScreen;
import app.screen.ScreenPagerAdapter;
import app.ui.drawer.DrawerNavigator;

import com.miraro.connected.R;

/**
 * The home screen, put at the root through NavigationController: its four tabs, the drawer opened
 * from its toolbar, and the back key closing the drawer and returning to the first tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeNavigationTest {

    /** Lets the drawer's slide run: Robolectric does not draw, so its scroll is stepped here. */
    private static void settleDrawer(ActivityMain activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void tabsDrawerAndBack() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        NavigationController nav = NavigationController.getInstance();
        DrawerNavigator navigator = activity.getNavigator();
        nav.clearBackStack();
        nav.replaceRootFragment(FragmentHome.newInstance());
        shadowOf(Looper.getMainLooper()).idle();

        BaseScreen home = nav.getCurrentFragment();
        assertTrue(home instanceof FragmentHome);
        View root = home.getView();
        ViewPager pager = root.findViewById(R.id.viewPager);
        ScreenPagerAdapter pages = (ScreenPagerAdapter) pager.getAdapter();
        TextView title = root.findViewById(R.id.titleText);
        Class<?>[] tabs = {FragmentDashboard.class, FragmentGroups.class, FragmentSchedules.class, FragmentEnergyReport.class};
        int[] titles = {0, R.string.groups, R.string.schedules, R.string.energy_report};
        assertEquals(4, pages.getCount());
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(tabs[i], pages.getScreen(i).getClass());
            assertNotNull(pages.getScreen(i).getView());
            if (titles[i] != 0) {
                assertEquals(activity.getString(titles[i]), title.getText().toString());
            }
        }

        // Back on the last tab returns to the dashboard tab and keeps the home screen.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertSame(home, nav.getCurrentFragment());

        // The toolbar's menu button opens the drawer with the navigation screen; back closes it.
        root.findViewById(R.id.hamburgerButton).performClick();
        settleDrawer(activity);
        assertTrue(navigator.isDrawerOpen());
        assertTrue(navigator.getDrawerFragment() instanceof NavigationDrawerFragment);
        activity.onBackPressed();
        settleDrawer(activity);
        assertFalse(navigator.isDrawerOpen());
        assertSame(home, nav.getCurrentFragment());
    }
}
