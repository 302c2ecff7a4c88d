/*
 * Builds the shared body of a product screen for one device: reachability state with a retry icon
 * and support link, product images, power bars scaled against the home's base average, firmware
 * update progress, and a seven-day schedule pager whose first tab is today. setDevice must run
 * before the view is built, since it seeds powerOn and every binder dereferences device.
 * onCreateView then expects rootView to be set already, creates the schedule adapter and wires
 * each section in turn. After that, accept() receives bus events, handles only those from this
 * device's connection, and redraws reachability or firmware views in place.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsLogger;
import app.colors.FirmwareUpdateState;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.screen.BaseScreen;
import app.screen.ScreenPagerAdapter;

import app.ui.util.MathUtils;

import com.cyritro.ui.view.IDevProgressBar;
import com.cyritro.ui.view.IDevTabLayout;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.Dimmer;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.OutdoorSwitch;
import com.miraro.connected.device.OutletBottom;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.device.PowerInfoFeature;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.device.SmartFan;
import com.miraro.connected.device.SmartFanLight;
import com.miraro.connected.device.Socket;
import com.miraro.connected.device.Switch;
import com.miraro.connected.device.Thermostat;
import com.miraro.connected.device.WallSwitch;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentScheduleDetailsPage1;
import com.miraro.connected.main.FragmentWebsiteGeneric;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.overflow_menu.OverflowMenuDevice;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConsumptionStats;
import com.miraro.connected.view.AverageCostProgressBar2;
import com.miraro.connected.view.AverageValueDualProgressBar;
import com.miraro.connected.view.FirmwareProgressView;

import java.util.Calendar;

/**
 * The base product fragment, shared by the product screens (power usage/averages, schedules, firmware updates).
 *
 */
public abstract class FragmentProduct extends BaseLifecycleFragment {


    /**
     * Created at the start of onCreateView; setupScheduleTabs, setupSchedulePager and onRemoving
     * all dereference it, so none of them may run earlier.
     */
    private ScheduleAdapter scheduleAdapter;

    /**
     * Assigned through setDevice, which also loads its components; every view binder and the event
     * filter in accept() read it.
     */
    AbstractDevice device;


    /**
     * Supplies one schedule screen per day, indexed like shortDayLabels, so position 0 is today
     * and position 6 is six days ahead.
     */
    protected class ScheduleAdapter extends ScreenPagerAdapter {

        /**
         * Filled lazily by getScreen: a slot stays null until its page is first requested, and the
         * screen created then is reused on later calls.
         */
        private final BaseScreen[] schedules = new FragmentSchedule[7];

        ScheduleAdapter() {}

        @Override
        public BaseScreen getScreen(int position)
        {
            if (schedules[position] == null) {
                // Each page gets the device and the short label id for its day offset.
                schedules[position] = FragmentSchedule.newInstance(getDevice(), shortDayLabels[position]);
            }
            return schedules[position];
        }

        @Override
        public int getCount()
        {
            return schedules.length;
        }
    }


    /**
     * Both arrays are computed once when the fragment object is constructed, so the labels keep
     * the weekday of that moment even if the screen stays open past midnight.
     */
    final int[] shortDayLabels = getShortDayLabelIds();
    final int[] dayNames = getDayNameIds();


    /**
     * Returns full weekday names used as tab content descriptions; index 0 is the today string and
     * index i is the weekday i days after today.
     */
    private int[] getDayNameIds()
    {
        int[] nameIds = new int[7];
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the Sunday-first
        // order of labelIds.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int[] labelIds = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };
        for (int i = 1; i < nameIds.length; ++i) {
            // Example: on a Wednesday dayOfWeek is 4, so i = 1 picks (1 + 3) % 7 = 4, Thursday,
            // and i = 6 picks 9 % 7 = 2, Tuesday; on a Saturday i = 1 wraps to index 0, Sunday.
            nameIds[i] = labelIds[(i + dayOfWeek - 1) % 7];
        }
        nameIds[0] = R.string.today;
        return nameIds;
    }


    /**
     * Same rotation as getDayNameIds but with the short day labels, used as tab texts and passed
     * to each schedule page.
     */
    private int[] getShortDayLabelIds()
    {
        int[] labelIds = new int[7];

        int[] srcIds = { R.string.su, R.string.m, R.string.t, R.string.w, R.string.th, R.string.f, R.string.sa };

        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        for (int i = 1; i < labelIds.length; ++i) {
            labelIds[i] = srcIds[(i + dayOfWeek - 1) % 7];
        }
        // Slot 0 shows the today string rather than a weekday label; the loop starts at 1, so it
        // never overwrites it.
        labelIds[0] = R.string.today;

        return labelIds;
    }


    /**
     * If the root view is bound, set up the pager.
     */
    private void applySchedulePagerIfBound()
    {
        // This runs from a delayed post in onCreateView, so the view may have been unbound by the
        // time it executes.
        if (rootView != null) {
            setupSchedulePager();
        }
    }


    private void openScheduleDetails(View v)
    {
        // Opens the schedule editor overlay for this device; the false flag is passed straight to
        // FragmentScheduleDetailsPage1.
        NavigationController.getInstance().showFragmentOverlap(FragmentScheduleDetailsPage1.newInstance(device, false));
    }


    /**
     * Click handler of the reachability icon: asks the connection to retry, then redraws the
     * spinner and icon for whatever state connect() leaves.
     */
    private void resetDeviceAndRefresh(View v)
    {
        device.getConnection().setPendingStateCallback(true);
        // Holds off reachability changes for 1000 ms while the reconnect starts.
        device.getConnection().delayReachability(1000L);
        // Discovery restarts only when the connection still has at least one transport to try.
        if (device.getConnection().getTransportsToTry().size() > 0) {
            DeviceManager.getInstance().restartDiscovery();
        }
        device.getConnection().connect();
        updateProgressViews();
    }


    private void openEnergyReport(View v)
    {
        // The true flag makes the report show its home-report link, which pops two overlays: the
        // report and this screen.
        NavigationController.getInstance().showFragmentOverlap(FragmentProductEnergyReport.newInstance(device, true));
    }


    private void downloadFirmware(View v)
    {
        // Starts the over-the-air update from the app's assets and switches the panel to the
        // download state at once, before any progress event arrives.
        device.getConnection().startOtaUpdate(getResources().getAssets());
        updateFirmwareView(FirmwareUpdateState.Downloading);
    }


    /**
     * Maps a device to its product screen by runtime type, testing the types in this order; Dimmer
     * reuses the socket screen, both outlet halves share one screen, and any other type yields
     * null.
     */
    public static BaseScreen createDeviceFragment(AbstractDevice device)
    {
        BaseScreen fragment = null;
        if (device instanceof Switch) {
            fragment = FragmentSwitch.newInstance(device);
        }
        else if (device instanceof OutdoorSwitch) {
            fragment = FragmentOutdoorSwitch.newInstance(device);
        }
        else if (device instanceof Socket) {
            fragment = FragmentSocket.newInstance(device);
        }
        else if (device instanceof WallSwitch) {
            fragment = FragmentWallSwitch.newInstance(device);
        }
        else if (device instanceof Thermostat) {
            fragment = FragmentThermostat.newInstance(device);
        }
        else if (device instanceof OutletTop || device instanceof OutletBottom) {
            fragment = FragmentOutlet.newInstance(device);
        }
        else if (device instanceof Dimmer) {
            fragment = FragmentSocket.newInstance(device);
        }
        else if (device instanceof SmartFan || device instanceof SmartFanLight) {
            fragment = FragmentSmartFan.newInstance(device);
        }
        return fragment;
    }


    /**
     * Also re-run from accept() on a FOUND_SCHEDULING_RESTRICTED_PAIRING event; binding again
     * replaces the click listener with the same one.
     */
    private void bindAddSchedule()
    {
        TextView textView = rootView.findViewById(R.id.addTextView);
        textView.setOnClickListener(this::openScheduleDetails);
    }


    /**
     * Shows at most one of the update button and the progress block for the given state; UpToDate
     * and Error hide both.
     */
    private void updateFirmwareView(FirmwareUpdateState state)
    {
        LinearLayout ota = rootView.findViewById(R.id.updateFirmwareLinearLayout);
        LinearLayout firmwareProgress = rootView.findViewById(R.id.firmwareProgressLinearLayout);
        FirmwareProgressView firmwareProgressView = rootView.findViewById(R.id.firmwareProgressView);
        IDevProgressBar firmwareProgressBar = rootView.findViewById(R.id.firmwareProgressBar);
        TextView firmwareProgressTextView = rootView.findViewById(R.id.firmwareTextView);
        switch (state)
        {
            case UpToDate:
                ota.setVisibility(View.GONE);
                firmwareProgress.setVisibility(View.GONE);
                break;
            case UpdateAvailable:
                ota.setVisibility(View.VISIBLE);
                ota.setOnClickListener(this::downloadFirmware);
                firmwareProgress.setVisibility(View.GONE);
                break;
            case Downloading:
                ota.setVisibility(View.GONE);
                firmwareProgress.setVisibility(View.VISIBLE);
                firmwareProgressView.setVisibility(View.VISIBLE);
                // Seeds the progress view with the connection's last known ratio; later
                // OTA_PROGRESS_CHANGED events overwrite it.
                firmwareProgressView.setProgressRatio((float)device.getConnection().getOtaProgress());
                firmwareProgressBar.setVisibility(View.GONE);
                firmwareProgressTextView.setText(R.string.downloading_update);
                break;
            case Installing:
                ota.setVisibility(View.GONE);
                firmwareProgress.setVisibility(View.VISIBLE);
                firmwareProgressView.setVisibility(View.GONE);
                // During installation the plain progress bar replaces the ratio view, and no ratio
                // is set in this state.
                firmwareProgressBar.setVisibility(View.VISIBLE);
                firmwareProgressTextView.setText(R.string.installing_update);
                break;
            case Error:
                ota.setVisibility(View.GONE);
                firmwareProgress.setVisibility(View.GONE);
                break;
        }
    }


    // Power Bars
    private AverageCostProgressBar2 powerBar;
    private AverageValueDualProgressBar dualPowerBar;


    /**
     * The dual bar is shown for fans, fan lights and either outlet half, the single bar for every
     * other device. Visibility depends only on the device type, not on which energy method made
     * the call.
     */
    private void setupPowerBars()
    {
        powerBar = rootView.findViewById(R.id.powerBar);
        dualPowerBar = rootView.findViewById(R.id.dualPowerBar);
        if (device instanceof SmartFan || device instanceof SmartFanLight
                || device instanceof OutletTop || device instanceof OutletBottom) {
            dualPowerBar.setVisibility(View.VISIBLE);
            powerBar.setVisibility(View.GONE);
        }
        else {
            dualPowerBar.setVisibility(View.GONE);
            powerBar.setVisibility(View.VISIBLE);
        }
    }


    // Schedule Pager
    private void setupSchedulePager()
    {
        ViewPager pager = rootView.findViewById(R.id.schedulesViewPager);
        // With seven pages, a limit of 7 keeps every day page attached instead of recreating pages
        // while swiping.
        pager.setOffscreenPageLimit(7);
        pager.setAdapter(scheduleAdapter);

        // Set the view pager height properly
        int height = AppUtils.getScreenHeight() - AppUtils.dpToPixelsForApp(141);
        // Height is the screen height minus 141 dp converted to pixels; for example, a 2000 px
        // screen where 141 dp is 423 px gives a 1577 px pager.
        pager.getLayoutParams().height = height;
    }


    private void observeAvailability()
    {
        // Registers only when the flag LiveData has no observer at all, whether from this screen
        // or another, so creating the view again adds no duplicate.
        if (device.getFlagLiveData().hasObservers()) {
            return;
        }

        device.getFlagLiveData().observe(this, present -> {
            if (present != null) {
                present.booleanValue();
            }
        });
    }


    /**
     * The spinner shows while connecting or installing, and the unreachable icon only when
     * unreachable and not installing, so the two are never visible together.
     */
    private void updateProgressViews()
    {
        // Display progress bar or reachability button appropriately
        IDevProgressBar progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(device.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Connecting || device.getConnection().getFirmwareStatus() == FirmwareUpdateState.Installing ? View.VISIBLE : View.GONE);

        ImageView unreachableImageView = rootView.findViewById(R.id.reachabilityImageView);
        unreachableImageView.setVisibility(device.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Unreachable && device.getConnection().getFirmwareStatus() != FirmwareUpdateState.Installing ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onRemoving()
    {
        // Releases every schedule screen the adapter holds when this screen is removed.
        scheduleAdapter.destroyAll();
    }


    /**
     * Last reachability seen for the device's connection; seeded by setDevice and changed only in
     * accept(), where it drives updateReachability.
     */
    boolean powerOn;


    /**
     * True from bindView until onDestroyView, while the built views may be updated from events.
     */
    protected boolean viewReady;


    /**
     * Package-visible accessor used by the schedule adapter and onCreateView.
     */
    AbstractDevice getDevice()
    {
        return device;
    }


    @Override
    public void bindView(View view, Bundle savedInstanceState)
    {
        super.bindView(view, savedInstanceState);
        viewReady = true;
    }


    @Override
    public void onDestroyView()
    {
        viewReady = false;
        super.onDestroyView();
    }


    @Override
    public boolean accept(Event2 event)
    {
        // Returns true for every event while attached, including events for other devices; only
        // the handling below is filtered.
        boolean accepted = !isDetached();
        if (accepted)
        {
            DeviceEvent appEvent = event.getEnumOfType(DeviceEvent.class);
            ProductDevice connection = (ProductDevice) event.getParamOfType(ProductDevice.class);
            // Compares connection objects by identity, so only events from this device's own
            // connection are handled.
            if (appEvent != null && connection == device.getConnection())
            {
                switch (appEvent)
                {
                    case STATE_EVENT:
                        boolean on = device.getConnection().isReachable();
                        // Acts only on a change, so repeated state events with the same
                        // reachability cause no redraw; becoming reachable also asks listeners to
                        // refresh power info for this device.
                        if (on != powerOn)
                        {
                            powerOn = on;
                            updateReachability();
                            if (powerOn)
                            {
                                EventBus.getInstance().postWithArgs(ProductEvent.POWER_INFO_CHANGED, device);
                            }
                        }
                        break;
                    case OTA_PROGRESS_CHANGED:
                        // The panel is forced into the download state first in case it was hidden,
                        // then the Double parameter carried by the event sets the ratio.
                        updateFirmwareView(FirmwareUpdateState.Downloading);
                        double otaProgress = (Double) event.getParamOfType(Double.class);
                        FirmwareProgressView firmwareProgressView = rootView.findViewById(R.id.firmwareProgressView);
                        firmwareProgressView.setProgressRatio((float)otaProgress);
                        break;
                    case OTA_DISCONNECTED:
                        // Once the device drops the connection after the download, the panel shows
                        // installation.
                        updateFirmwareView(FirmwareUpdateState.Installing);
                        break;
                    case OTA_FINISHED:
                        updateFirmwareView(FirmwareUpdateState.UpToDate);
                        break;
                    case OTA_FAILED:
                        updateFirmwareView(FirmwareUpdateState.Error);
                        break;
                    case FOUND_SCHEDULING_RESTRICTED_PAIRING:
                        bindAddSchedule();
                        break;
                }
            }
        }
        return accepted;
    }


    @Override
    public BaseScreen getOverflowMenuFragment()
    {
        return OverflowMenuDevice.newInstance(device);
    }


    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }


    /**
     * Must run before the view is created; seeding powerOn here means the first STATE_EVENT
     * redraws only when reachability differs from this value.
     */
    void setDevice(AbstractDevice ad)
    {
        device = ad;
        device.loadComponents();
        powerOn = device.getConnection().isReachable();
    }


    /**
     * The two structures are swapped with INVISIBLE rather than GONE, so each keeps its layout
     * space. When unreachable, the retry icon and support link are wired and the spinner and icon
     * refreshed.
     */
    void updateReachability()
    {
        View reachablePowerStructure = rootView.findViewById(R.id.unreachableStructure);
        reachablePowerStructure.setVisibility(powerOn ? View.INVISIBLE : View.VISIBLE);
        if (!powerOn)
        {
            updateProgressViews();

            // Reachability update
            ImageView reachabilityImageView = rootView.findViewById(R.id.reachabilityImageView);
            reachabilityImageView.setOnClickListener(this::resetDeviceAndRefresh);

            // Support link
            TextView supportLinkTextView = rootView.findViewById(R.id.supportLinkTextView);
            // The support screen is built once per unreachable redraw and reused by every tap
            // until the next redraw.
            FragmentWebsiteGeneric fragmentWebsite = new FragmentWebsiteGeneric(getString(R.string.search_all_topics_support_url), getString(R.string.search_all_topics));
            supportLinkTextView.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(fragmentWebsite));
        }
        reachablePowerStructure = rootView.findViewById(R.id.reachablePowerStructure);
        reachablePowerStructure.setVisibility(powerOn ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Used for two-part products: the first figures come from this device and the second from its
     * first related device, which must exist.
     */
    void updateEnergyStats()
    {
        PowerInfoFeature powerStats0 = device.getPowerInfoFeature();
        PowerInfoFeature powerStats1 = device.getRelatedDevices().get(0).getPowerInfoFeature();

        ConsumptionStats stats0 = powerStats0.getInfo();
        ConsumptionStats stats1 = powerStats1.getInfo();

        // Show current draw and average daily use
        TextView currentDrawTextView = rootView.findViewById(R.id.currentDrawTextView);
        currentDrawTextView.setText(AppUtils.formatTrimmed(stats0.getSeconds(), 2));

        TextView avgDailyUseTextView = rootView.findViewById(R.id.avgDailyUseTextView);
        avgDailyUseTextView.setText(AppUtils.formatDuration(stats0.getDailyBytes()));

        // Show the appropriate power progress bar, update it, and redraw it
        double baseValue = DeviceRegistry.getInstance().getCurrentHome().getBaseAverage();

        // Daily averages are divided by the home's base average, and a zero base gives 0. Example:
        // a daily average of 3.0 over a base of 2.0 gives 1.5, so the bar progress is 150 while
        // the label is clamped to 100%.
        double normalized0 = baseValue != 0.0 ? stats0.getDailyAverage() / baseValue : 0.0;
        double normalized1 = baseValue != 0.0 ? stats1.getDailyAverage() / baseValue : 0.0;
        double av0 = MathUtils.clamp(normalized0 * 100, 0, 100);
        double av1 = MathUtils.clamp(normalized1 * 100, 0, 100);
        // Sum of the two clamped percentages, so it ranges from 0 to 200.
        double totalAverage = av0 + av1;
        setupPowerBars();

        dualPowerBar.setProgressOne((int)(normalized0 * 100));
        dualPowerBar.setProgressTwo((int)(normalized1 * 100));
        dualPowerBar.setTotalAverage(AppUtils.formatPercent(totalAverage, 0));
        dualPowerBar.setProductOneAverage(AppUtils.formatPercent(av0, 0));
        dualPowerBar.setProductTwoAverage(AppUtils.formatPercent(av1, 0));
        dualPowerBar.requestLayout();
    }


    void bindEnergyUsageClick()
    {
        LinearLayout energyUsageLinearLayout = rootView.findViewById(R.id.energyUsageLinearLayout);
        energyUsageLinearLayout.setOnClickListener(this::openEnergyReport);
    }


    void updateFirmwareFromDevice()
    {
        updateFirmwareView(device.getConnection().getFirmwareStatus());
    }


    /**
     * Single-device counterpart of updateEnergyStats that fills only the single power bar.
     */
    void updateEnergyStatsSingle()
    {
        PowerInfoFeature ps = device.getPowerInfoFeature();

        ConsumptionStats stats = ps.getInfo();

        TextView currentDrawTextView = rootView.findViewById(R.id.currentDrawTextView);
        currentDrawTextView.setText(AppUtils.formatTrimmed(stats.getSeconds(), 2));

        TextView avgDailyUseTextView = rootView.findViewById(R.id.avgDailyUseTextView);
        avgDailyUseTextView.setText(AppUtils.formatDuration(stats.getDailyBytes()));

        // Show the appropriate power progress bar, update it, and redraw it
        double baseValue = DeviceRegistry.getInstance().getCurrentHome().getBaseAverage();

        double normalized0 = baseValue != 0.0 ? stats.getDailyAverage() / baseValue : 0.0;
        double av0 = MathUtils.clamp(normalized0 * 100, 0, 100);
        setupPowerBars();
        // Progress is not clamped, while the cost label uses the value clamped to 0..100; for
        // example, half the base average gives progress 50 and a 50% label.
        powerBar.setProgress((int)(normalized0 * 100));
        powerBar.setAverageCost(AppUtils.formatPercent(av0, 0));
        powerBar.requestLayout();
    }


    /**
     * The product images in the reachable and unreachable structures both follow the same image
     * LiveData; the analytics call fires only when a cached image already exists.
     */
    void bindProductImages()
    {
        ImageView productImageView = rootView.findViewById(R.id.productImageView);
        if (device.hasCachedImage()) {
            AnalyticsLogger.trackViewShown(productImageView);
        }
        device.getRectangleImageLiveData().observe(this, productImageView::setImageBitmap);

        ImageView productImageViewUnreachable = rootView.findViewById(R.id.productImageViewUnreachable);
        if (device.hasCachedImage()) {
            AnalyticsLogger.trackViewShown(productImageViewUnreachable);
        }

        device.getRectangleImageLiveData().observe(this, productImageViewUnreachable::setImageBitmap);
    }


    /**
     * Must run after scheduleAdapter exists, since the tab loop takes its count from it. Each
     * tab's first child is cast to a TextView whose text becomes the short day label; full names
     * go to the content descriptions.
     */
    void setupScheduleTabs()
    {
        IDevTabLayout tabLayout = rootView.findViewById(R.id.schedulesTabLayout);
        ViewPager pager = rootView.findViewById(R.id.schedulesViewPager);
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < scheduleAdapter.getCount(); ++i) {
            ViewGroup tabView = (ViewGroup)tabLayout.getChildAt(i);
            TextView tabTextView = (TextView)tabView.getChildAt(0);
            tabTextView.setText(shortDayLabels[i]);
        }
        tabLayout.setTabContentDescriptions(dayNames);

        // Today starts highlighted; later page selections move the highlight.
        highlightScheduleTab(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                highlightScheduleTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }


    /**
     * Paints the tab at pos white and every other tab gray; a pos outside the tab range leaves all
     * tabs gray.
     */
    void highlightScheduleTab(int pos)
    {
        IDevTabLayout tabLayout = rootView.findViewById(R.id.schedulesTabLayout);
        for (int i = 0; i < tabLayout.getChildCount(); ++i) {
            if (i == pos) {
                TextView textView = (TextView)((ViewGroup)tabLayout.getChildAt(i)).getChildAt(0);
                textView.setTextColor(AppUtils.getAppColor(R.color.white));
            }
            else {
                TextView textView = (TextView)((ViewGroup)tabLayout.getChildAt(i)).getChildAt(0);
                textView.setTextColor(AppUtils.getAppColor(R.color.gray));
            }
        }
    }


    void bindToolbarTitle()
    {
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbarView);
        // The title follows the device's custom name while this fragment's lifecycle is active.
        device.getCustomNameLiveData().observe(this, toolbar::setTitleTextView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Created first because setupScheduleTabs and the delayed pager setup both read it.
        scheduleAdapter = new ScheduleAdapter();

        observeAvailability();
        bindToolbarTitle();
        // Runs before any state event so that the visible structure matches the powerOn value
        // seeded by setDevice.
        updateReachability();

        bindProductImages();
        updateFirmwareFromDevice();

        bindAddSchedule();

        setupScheduleTabs();

        // Set up the schedule pager after a short delay.
        new Handler().postDelayed(this::applySchedulePagerIfBound, 600L);

        // When the device has a secondary pairing feature, asks it to refresh its status.
        SecondaryStatusFeature ssf = getDevice().getSecondaryPairing();
        if (ssf != null) {
            ssf.requestRefresh();
        }

        // Returns the rootView that was already set on entry; this method inflates nothing.
        return rootView;
    }
}
