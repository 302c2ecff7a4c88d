/*
 * Home screen holding a four-page ViewPager (dashboard, groups, schedules, energy report) with
 * tabs, a toolbar and a floating action button. A page change updates the title, overflow menu,
 * tab tints, app bar, button and data sync, all driven by the shared currentPage field. accept
 * reacts to sync, home and device events, and showPendingScreens opens one-time slide-up screens
 * when their conditions hold. A static flag set by requestRefresh makes the next sync a forced
 * one.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.drawer.NavigationDrawerFragment;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.screen.BaseScreen;
import app.screen.ScreenPagerAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.ui.view.IDevTabLayout;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.energy.EnergyRates;
import com.miraro.connected.energy.FragmentMonthlyEnergyReport;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentHome extends BaseLifecycleFragment {

    /**
     * Index of the visible page, 0 to 3; also indexes overflowMenuFlags and picks the pager
     * screen.
     */
    private int currentPage = 0;
    /**
     * Overflow menu per page: dashboard yes, groups no, schedules yes, energy report yes.
     */
    private final boolean[] overflowMenuFlags = { true, false, true, true };
    private HomePagerAdapter pagerAdapter;
    private boolean lockoutShown = false;
    /**
     * Static, so it is shared by all instances: requestRefresh sets it and syncData consumes it.
     */
    private static boolean sRefreshPending;

    /**
     * The button shows on the groups page when the home has non-thermostat devices and on the
     * schedules page when devicesWithFeature is non-empty; it is hidden on pages 0 and 3 and when
     * there is no home.
     */
    private void updateFabForPage(int page) {
        FloatingActionButton fab = rootView.findViewById(R.id.floatingActionButton);
        int deviceCount = 0;
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        // Focus links are cleared every time the page changes.
        setFocusNavigation(false);
        switch (page) {
            case 1:
                deviceCount = home != null ? home.nonThermostatDevices().size() : 0;
                if (deviceCount > 0)
                    fab.show();
                else
                    fab.hide();
                break;
            case 2:
                deviceCount = home != null ? home.devicesWithFeature().size() : 0;
                if (deviceCount > 0)
                    fab.show();
                else
                    fab.hide();
                break;
            case 3:
                fab.hide();
                break;
            case 0:
                fab.hide();
                break;
        }
        // The listener captures page: 1 opens group creation, 2 opens schedule creation, and any
        // other page does nothing.
        fab.setOnClickListener(v -> {
            if (page == 1)
                NavigationController.getInstance().showFragmentOverlap(FragmentGroupCreate.newInstance());
            else if (page == 2)
                NavigationController.getInstance().showFragmentOverlap(FragmentScheduleCreate.newInstance());
        });
        // The description reads create_group only on page 1; every other page gets
        // create_schedule.
        fab.setContentDescription(getString(page == 1 ? R.string.create_group : R.string.create_schedule));
    }

    /**
     * Starts a connection for each device that should reconnect and is not already connecting. If
     * any device is still unreachable, it also starts discovery of known devices with false.
     */
    private void checkSelectedHomeDevices() {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        if (home == null)
            return;
        for (AbstractDevice device : home.devicesList()) {
            if (device.getConnection().shouldReconnect() && !device.getConnection().isConnecting()) {
                device.getConnection().connect();
            }
        }
        DeviceManager dm = DeviceManager.getInstance();
        if (dm.hasUnreachableDevice()) {
            dm.discoverKnownDevices(false);
        }
    }

    public static BaseScreen newInstance() {
        return new FragmentHome();
    }

    /**
     * true links pager down and right to the button and button up and left to the pager; false
     * resets all of them to NO_ID.
     */
    private void setFocusNavigation(boolean hasFocus) {
        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        FloatingActionButton floatingActionButton = rootView.findViewById(R.id.floatingActionButton);

        viewPager.setNextFocusDownId(hasFocus ? R.id.floatingActionButton : View.NO_ID);
        floatingActionButton.setNextFocusUpId(hasFocus ? R.id.viewPager : View.NO_ID);
        floatingActionButton.setNextFocusLeftId(hasFocus ? R.id.viewPager : View.NO_ID);
        viewPager.setNextFocusDownId(hasFocus ? R.id.floatingActionButton : View.NO_ID);
        viewPager.setNextFocusRightId(hasFocus ? R.id.floatingActionButton : View.NO_ID);
    }

    private void syncData() {
        SyncManager sm = SyncManager.getInstance();
        // The sync is forced only when a refresh was requested; clearing the flag makes later
        // syncs unforced until requestRefresh runs again.
        sm.syncForced(sRefreshPending);
        sRefreshPending = false;
    }

    private void expandAppBar() {
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appBarLayout);
        appBarLayout.setExpanded(true, true);
    }

    private void setupFabFocus() {
        FloatingActionButton button = rootView.findViewById(R.id.floatingActionButton);
        button.setOnFocusChangeListener(this::onFabFocusChanged);
    }

    /**
     * Losing focus on the button removes the links; onPagerFocusChanged adds them again when the
     * pager gains focus.
     */
    private void onFabFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus)
            setFocusNavigation(false);
    }

    private void updateOverflowMenu() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        // currentPage must lie within the four flags.
        toolbar.setHasOverflowMenu(overflowMenuFlags[currentPage]);
    }

    /**
     * Each tab's first child is tinted: purple for the current page, gray for the others.
     */
    private void updateTabIcons() {
        IDevTabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabLayout.getChildCount(); ++i) {
            if (i == currentPage)
                ((ImageView) ((ViewGroup) tabLayout.getChildAt(i)).getChildAt(0)).setColorFilter(AppUtils.getAppColor(R.color.purple));
            else
                ((ImageView) ((ViewGroup) tabLayout.getChildAt(i)).getChildAt(0)).setColorFilter(AppUtils.getAppColor(R.color.medium_darker_gray));
        }
    }

    private void setupTabs() {
        IDevTabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        // setupPager has already set the adapter, so the tabs are built from its pages.
        tabLayout.setupWithViewPager(viewPager);

        updateTabIcons();
        // The first page is the dashboard, so the button starts hidden.
        updateFabForPage(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                FragmentHome.this.currentPage = position;
                // Any exception from the page's onResume is swallowed so the rest of the
                // page-change update still runs.
                try {
                    FragmentHome.this.pagerAdapter.getScreen(FragmentHome.this.currentPage).onResume();
                } catch (Exception e) {

                }
                updateTitle();
                updateOverflowMenu();
                updateTabIcons();
                expandAppBar();
                updateFabForPage(position);
                // Data is synced only when switching to the dashboard or groups page.
                if (FragmentHome.this.currentPage < 2)
                    syncData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void updateTitle() {
        final Toolbar toolbar = rootView.findViewById(R.id.toolbarView);

        switch (currentPage) {
            case 0:
                // Page 0 shows the current home's name; the other pages use fixed strings.
                toolbar.setTitleTextView(DeviceRegistry.getInstance().getCurrentHome().getName());
                break;
            case 1:
                toolbar.setTitleTextView(R.string.groups);
                break;
            case 2:
                toolbar.setTitleTextView(R.string.schedules);
                break;
            case 3:
                toolbar.setTitleTextView(R.string.energy_report);
                break;
        }
    }

    private void setupPager() {
        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        // With a limit of 3 beside the current page, all four pages stay alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnFocusChangeListener(this::onPagerFocusChanged);
    }


    @Override
    public void onRemoving() {
        // Releases all pager screens when this screen is removed.
        pagerAdapter.destroyAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connections are re-checked on every resume.
        checkSelectedHomeDevices();
    }

    /**
     * On pages 0 and 1 it syncs first. The dashboard is revealed before pending screens are shown,
     * and the current page after them; the currentPage != 0 guard stops the dashboard from being
     * revealed twice.
     */
    @Override
    public void onRevealed() {
        if (currentPage < 2)
            syncData();
        if (currentPage == 0) {
            BaseScreen screen = pagerAdapter.getScreen(0);
            screen.onRevealed();
        }
        showPendingScreens();
        BaseScreen screen = pagerAdapter.getScreen(currentPage);
        if (screen != null && currentPage != 0)
            screen.onRevealed();
    }

    private void onPagerFocusChanged(View view, boolean hasFocus) {
        if (hasFocus)
            setFocusNavigation(true);
    }

    @Override
    public boolean accept(Event2 event) {
        if (isDetached())
            return false;

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);


        if (appEvent != null) {
            switch (appEvent) {
                case VIEW_HOME_REPORT_CLICKED:
                    ViewPager homeViewPager = rootView.findViewById(R.id.viewPager);
                    // Jumps to the energy report without animation; the page listener then updates
                    // title, button and tabs.
                    homeViewPager.setCurrentItem(3, false);
                    break;
                case SYNC_DATA_CHANGED:
                    ViewPager viewPager = rootView.findViewById(R.id.viewPager);
                    Home home = DeviceRegistry.getInstance().getCurrentHome();
                    // If the current page's device list is empty, the button is hidden.
                    // Otherwise it is re-evaluated for page 1 or 2 only.
                    if ((viewPager.getCurrentItem() == 1 && home.nonThermostatDevices().size() == 0)
                            || (viewPager.getCurrentItem() == 2 && home.devicesWithFeature().size() == 0))
                        hideFab();
                    else if (viewPager.getCurrentItem() == 1 && home.nonThermostatDevices().size() > 0)
                        updateFabForPage(1);
                    else if (viewPager.getCurrentItem() == 2 && home.devicesWithFeature().size() > 0)
                        updateFabForPage(2);
                    break;
                default:
                    break;
            }
        }

        HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);
        if (homeEvent != null) {
            switch (homeEvent) {
                // A home switch refreshes the title and re-checks that home's device connections.
                case SELECTED_HOME_CHANGED:
                    updateTitle();
                    checkSelectedHomeDevices();
                    break;
                case NAME_CHANGED:
                    updateTitle();
                    break;
            }
        }


        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        if (deviceEvent != null) {
            switch (deviceEvent) {
                case SHOW_SCHEDULING_RESTRICTED_PAIRING:
                    // The lockout appears at most once per instance. While hub setup is still
                    // needed the flag stays false, so a later event can still show it.
                    if (!lockoutShown) {
                        if (!SetupFlow.needsHubSetup()) {
                            NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleLockout.newInstance(true));
                            lockoutShown = true;
                        }
                    }
                    break;
                case REACHABILITY_CHANGED:
                    showPendingScreens();
                    break;
                case STATE_EVENT:
                    // When a device reaches INITIALIZED, pending screens are checked again, since
                    // the monthly report needs every device initialized.
                    DeviceStateListener.StateEvent stateEvent = (DeviceStateListener.StateEvent) event.getParamOfType(DeviceStateListener.StateEvent.class);
                    if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED))
                        showPendingScreens();
                    break;
            }
        }

        // Events are never marked as consumed here.
        return false;
    }

    public static void requestRefresh() {
        // Static, so it can be called before any home screen exists.
        sRefreshPending = true;
    }

    private void hideFab() {
        FloatingActionButton floatingActionButton = rootView.findViewById(R.id.floatingActionButton);
        floatingActionButton.hide();
    }

    @Override
    public BaseScreen getDrawerFragment() {
        return NavigationDrawerFragment.newInstance();
    }

    @Override
    public BaseScreen getOverflowMenuFragment() {
        // The overflow menu belongs to the page currently shown.
        return pagerAdapter.getScreen(currentPage).getOverflowMenuFragment();
    }

    @Override
    public boolean onBackPressed() {
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // Back from any other page returns to the dashboard with animation and is consumed; on the
        // dashboard it returns false.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager adapter must exist before setupPager attaches it.
        pagerAdapter = new HomePagerAdapter();

        rootView = inflater.inflate(R.layout.fragment_home, null);
        // Entering the home screen stops any device scan in progress.
        DeviceManager.getInstance().stopScan();
        updateTitle();
        updateOverflowMenu();
        setupPager();
        setupFabFocus();
        setupTabs();
        // Pending screens are checked last, after pager and tabs are built.
        showPendingScreens();
        return rootView;
    }

    private void showPendingScreens() {
            showOptimizeBulbIfNeeded();
            showMonthlyReportIfNeeded();
    }

    private void showOptimizeBulbIfNeeded() {
        final SettingsStore store = SettingsStore.getInstance();
        // This screen is only shown once.
        if (store.isBulbScreenShown()) {
            return;
        }
        // Shown only when the current home has a low dim level.
        boolean showScreen = false;
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        if (home != null) {
            showScreen = home.hasLowDimLevel();
        }
        if (showScreen) {
            // The shown flag is stored before navigating.
            store.setBulbScreenShown(true);
            NavigationController.getInstance().showFragmentSlideUp(FragmentOptimizeYourBulb.newInstance());
        }
    }


    private void showMonthlyReportIfNeeded() {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        EnergyRates rate = home.getEnergyInformation();

        // All four conditions must hold; a single uninitialized device, for example, keeps the
        // report hidden until a later check.
        if(home.allDevicesInitialized() && home.noIotDevices() && rate.isNewMonthSinceViewed() && !SetupFlow.needsHubSetup())
            NavigationController.getInstance().showFragmentSlideUp(FragmentMonthlyEnergyReport.newInstance());
    }

    /**
     * Pages are added in a fixed order whose indexes match the title, button, overflow and sync
     * switches above.
     */
    private class HomePagerAdapter extends ScreenPagerAdapter {
        private final List<BaseScreen> screens = new ArrayList<>();

        HomePagerAdapter() {
            addFragment(FragmentDashboard.newInstance());
            addFragment(FragmentGroups.newInstance());
            addFragment(FragmentSchedules.newInstance());
            addFragment(FragmentEnergyReport.newInstance());
        }

        private void addFragment(BaseScreen screen) {
            screens.add(screen);
        }

        @Override
        public BaseScreen getScreen(int position) {
            return screens.get(position);
        }

        @Override
        public int getCount() {
            return screens.size();
        }
    }
}
