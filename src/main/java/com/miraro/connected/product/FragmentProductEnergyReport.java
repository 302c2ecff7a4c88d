/*
 * Shows one device's energy report overlay: an icon, name and room header, a single or dual power
 * bar scaled by the home's base average, a four-page pager of daily, weekly, monthly and yearly
 * values with a highlighted tab, and an optional link to the home report. newInstance stores the
 * device and the link flag. onCreateView inflates the layout and sets isSmartFan before the pager
 * is built, because the period adapter reads it, then binds each section. The screen closes itself
 * when the device's flag turns false or when no room of the current home contains the device.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.events.AppEvent;
import app.eventbus.EventBus;
import app.screen.BaseScreen;
import app.screen.ScreenPagerAdapter;

import app.ui.util.MathUtils;

import com.cyritro.ui.view.IDevTabLayout;
import com.cyritro.ui.view.RoundedImageView2;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.PowerInfoFeature;
import com.miraro.connected.device.SmartFan;
import com.miraro.connected.device.SmartFanLight;
import com.miraro.connected.energy.FragmentEnergyReportTimePeriodValues;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConsumptionStats;
import com.miraro.connected.view.AverageCostProgressBar2;
import com.miraro.connected.view.AverageValueDualProgressBar;

import java.util.ArrayList;
import java.util.List;

public class FragmentProductEnergyReport extends BaseLifecycleFragment {

    private AbstractDevice device;
    private boolean showHomeReport;

    /**
     * Index of the period page in view, 0 for daily; drives the tab colors.
     */
    private int selectedTab = 0;

    // True if this is a smart fan or smart fan light.
    private boolean isSmartFan = false;


    /**
     * Builds all four period screens up front in Daily, Weekly, Monthly, Yearly order, so page
     * positions follow that order.
     */
    private class PeriodPagerAdapter extends ScreenPagerAdapter {

        private final List<BaseScreen> periods = new ArrayList<>();

        PeriodPagerAdapter()
        {
            addPeriod(FragmentEnergyReportTimePeriodValues.newInstance(device, ConsumptionStats.TimePeriod.Daily, isSmartFan));
            addPeriod(FragmentEnergyReportTimePeriodValues.newInstance(device, ConsumptionStats.TimePeriod.Weekly, isSmartFan));
            addPeriod(FragmentEnergyReportTimePeriodValues.newInstance(device, ConsumptionStats.TimePeriod.Monthly, isSmartFan));
            addPeriod(FragmentEnergyReportTimePeriodValues.newInstance(device, ConsumptionStats.TimePeriod.Yearly, isSmartFan));
        }


        private void addPeriod(BaseScreen period)
        {
            periods.add(period);
        }


        @Override
        public BaseScreen getScreen(int position)
        {
            return periods.get(position);
        }


        @Override
        public int getCount()
        {
            return periods.size();
        }
    }


    private PeriodPagerAdapter pagerAdapter;


    /**
     * The changed value is not used; every home change looks the room up again. When no room
     * contains the device, the overlay is closed instead of keeping a stale name.
     */
    private void setRoomName(TextView roomTextView, Boolean changed)
    {
        DeviceGroup room = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, device);
        if (room != null) {
            roomTextView.setText(room.getName());
        }
        else {
            NavigationController.getInstance().popOverlapFragment();
        }
    }


    /**
     * Same scaling as the product screen: each daily average is divided by the home's base
     * average, giving 0 when the base is 0. Example: averages 1.0 and 3.0 over a base of 2.0 give
     * progress 50 and 150, labels 50% and 100%, and a total of 150%.
     */
    private void updateDualPowerBar()
    {
        AverageValueDualProgressBar bar = rootView.findViewById(R.id.dualPowerBar);
        if (isSmartFan) {
            bar.setVisibility(View.VISIBLE);

            double baseValue = DeviceRegistry.getInstance().getCurrentHome().getBaseAverage();
            PowerInfoFeature powerStats0 = device.getPowerInfoFeature();
            // The second figure comes from the first related device, which must exist for fans.
            PowerInfoFeature powerStats1 = device.getRelatedDevices().get(0).getPowerInfoFeature();
            ConsumptionStats ps0 = powerStats0.getInfo();
            ConsumptionStats ps1 = powerStats1.getInfo();
            double value0 = ps0.getDailyAverage();
            double value1 = ps1.getDailyAverage();
            double baseValue0 = baseValue != 0.0 ? value0 / baseValue : 0.0;
            double baseValue1 = baseValue != 0.0 ? value1 / baseValue : 0.0;
            int vb0 = (int)(baseValue0 * 100);
            int vb1 = (int)(baseValue1 * 100);

            double av0 = MathUtils.clamp(baseValue0 * 100, 0, 100);
            double av1 = MathUtils.clamp(baseValue1 * 100, 0, 100);
            double totalAverage = av0 + av1;

            bar.setProgressOne(vb0);
            bar.setProgressTwo(vb1);
            bar.setTotalAverage(AppUtils.formatPercent(totalAverage, 0));
            bar.setProductOneAverage(AppUtils.formatPercent(av0, 0));
            bar.setProductTwoAverage(AppUtils.formatPercent(av1, 0));
        }
        else {
            bar.setVisibility(View.GONE);
        }
    }


    private void updatePowerBar()
    {
        AverageCostProgressBar2 bar = rootView.findViewById(R.id.powerBar);
        // Complement of the dual bar: hidden for fans and shown otherwise, with its progress set
        // either way.
        bar.setVisibility(isSmartFan ? View.GONE : View.VISIBLE);

        double baseValue = DeviceRegistry.getInstance().getCurrentHome().getBaseAverage();
        PowerInfoFeature ps = device.getPowerInfoFeature();
        ConsumptionStats stats = ps.getInfo();

        double value = stats.getDailyAverage();
        double normalized = baseValue != 0.0 ? value / baseValue : 0.0;
        bar.setProgress((int)(normalized * 100));
    }


    private void bindIcon()
    {
        RoundedImageView2 iconImageView = rootView.findViewById(R.id.iconImageView);
        device.getRectangleImageLiveData().observe(this, iconImageView::setImageBitmap);
    }


    private void bindName()
    {
        TextView nameTextView = rootView.findViewById(R.id.nameTextView);
        device.getCustomNameLiveData().observe(this, nameTextView::setText);
    }


    private void bindRoom()
    {
        TextView roomTextView = rootView.findViewById(R.id.roomTextView);
        // Re-evaluated on every home change while this fragment's lifecycle observes it.
        DeviceRegistry.getInstance().getCurrentHome().getChanged().observe(this, (changed) -> setRoomName(roomTextView, changed));
    }


    private void updateAveragesTabs()
    {
        IDevTabLayout tabLayout = rootView.findViewById(R.id.averagesTabLayout);
        for (int i = 0; i < tabLayout.getChildCount(); ++i) {
            if (i == selectedTab) {
                TextView textView = (TextView)((ViewGroup)tabLayout.getChildAt(i)).getChildAt(0);
                textView.setTextColor(AppUtils.getAppColor(R.color.white));
            }
            else {
                TextView textView = (TextView)((ViewGroup)tabLayout.getChildAt(i)).getChildAt(0);
                textView.setTextColor(AppUtils.getAppColor(R.color.medium_darker_gray));
            }
        }
    }


    /**
     * A limit of 3 keeps all four period pages alive around any selected page.
     */
    private void setupAveragesPager()
    {
        IDevTabLayout tabLayout = (IDevTabLayout) rootView.findViewById(R.id.averagesTabLayout);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        pagerAdapter = new PeriodPagerAdapter();
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0, false);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        updateAveragesTabs();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                selectedTab = position;
                try {
                    // Calls onResume on the newly selected period screen so it can refresh; any
                    // exception is swallowed so the tab colors still update.
                    pagerAdapter.getScreen(selectedTab).onResume();
                } catch (Exception e) {

                }
                updateAveragesTabs();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }


    private void observeDeviceRemoval()
    {
        // Skips registration when the device's flag already has any observer, including one added
        // by another screen for the same device.
        if (device.getFlagLiveData().hasObservers()) {
            return;
        }
        device.getFlagLiveData().observe(this, (present) -> {
            if (present != null) {
                // If the flag turns false, close this screen.
                if (!present.booleanValue()) {
                    NavigationController.getInstance().popOverlapFragment();
                }
            }
        });
    }


    private void setupHomeReportLink()
    {
        TextView viewHomeReportTextView = rootView.findViewById(R.id.viewHomeReportTextView);
        viewHomeReportTextView.setVisibility(showHomeReport ? View.VISIBLE : View.GONE);
        // Posts the home-report event, then pops two overlays: this report and the screen beneath
        // it.
        viewHomeReportTextView.setOnClickListener((v) -> {
            EventBus.getInstance().postKey(AppEvent.VIEW_HOME_REPORT_CLICKED);
            NavigationController.getInstance().popOverlapCount(2);
        });
    }


    /**
     * Stores the device and the link flag on the new instance; onCreateView dereferences device,
     * so it must not be null.
     */
    public static BaseScreen newInstance(AbstractDevice device, boolean showHomeReport)
    {
        FragmentProductEnergyReport fragment = new FragmentProductEnergyReport();
        fragment.device = device;
        fragment.showHomeReport = showHomeReport;
        return fragment;
    }


    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_product_energy_report, null);

        // Must be set before setupAveragesPager and the bar updates, which all read it.
        isSmartFan = device instanceof SmartFan || device instanceof SmartFanLight;

        observeDeviceRemoval();

        setupAveragesPager();
        bindIcon();
        bindName();
        bindRoom();
        setupHomeReportLink();

        // Both bar updates always run; each sets its own visibility from isSmartFan.
        updatePowerBar();
        updateDualPowerBar();

        return rootView;
    }
}
