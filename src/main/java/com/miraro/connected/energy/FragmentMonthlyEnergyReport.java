/*
 * Shows the monthly energy report for the registry's current home: all-time energy, hours and cost
 * summed over the home's devices with data, the active rate, the cost recorded at the last close,
 * and either one device or the first two devices with their costs. onCreateView forces a rate
 * fetch, computes the totals once with recalculateTotals and then fills each section, and those
 * sections read the totals. Closing through onBackPressed stores the all-time cost as the previous
 * total for the next report, and opening the report marks it viewed. Events from the bus only
 * refresh the address banner.
 */
package com.miraro.connected.energy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.MathUtils;
import app.ui.drawer.NavHost;
import app.screen.BaseScreen;
import app.analytics.AnalyticsLogger;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.eventbus.Event2;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConsumptionStats;
import com.miraro.connected.view.ViewEnergyCostProgressBar;

import java.util.List;

public class FragmentMonthlyEnergyReport extends BaseLifecycleFragment {

    /**
     * Captured once when the fragment is constructed; later changes to the current home are not
     * followed.
     */
    private final Home home = DeviceRegistry.getInstance().getCurrentHome();
    private final List<AbstractDevice> products = home.devicesWithData();
    private final EnergyRates energyRates = home.getEnergyInformation();

    /**
     * Filled by recalculateTotals, so the show methods that read these fields must run after it.
     */
    private long allTimeHours = 0;
    private double allTimeCost = 0;
    private double allTimeKwh;

    private void onCloseClicked(View v) {
        onBackPressed();
    }

    private void showAllTimeCost() {

        ViewEnergyCostProgressBar progressBar = rootView.findViewById(R.id.allTimeCostProgressBar);

        progressBar.setText(AppUtils.formatCurrency(allTimeCost));
        // The all-time bar always uses ratio 75, and showPreviousTotalCost scales the
        // previous-cost bar against it.
        progressBar.setProgressRatio(75);
    }

    private void showAllTimeHours() {
        ((TextView) rootView.findViewById(R.id.allTimeHoursTextView)).setText(allTimeHours + "");
    }

    private void showMostExpensiveProduct() {

        LinearLayout container = rootView.findViewById(R.id.allTimeMostExpensiveProductLinearLayout);
        // Hidden first so the section appears only when there is exactly one device.
        // showTopTwoProducts covers two or more devices, and with no devices neither section
        // shows.
        container.setVisibility(View.GONE);

        if (products.size() == 1) {
            AbstractDevice product = products.get(0);
            double power = product.getPowerInfoFeature().getInfo().getAverage(ConsumptionStats.TimePeriod.AllTime);
            // Cost is the all-time average times the active rate, e.g. 2.5 × 0.15 = 0.375. The
            // unrounded power is used here, while the display rounds it to two places.
            double cost = power * energyRates.getRate();

            ImageView imageView = rootView.findViewById(R.id.productImageView);

            // The analytics view event is sent only when the device image is already cached.
            if (product.hasCachedImage()) {
                AnalyticsLogger.trackViewShown(imageView);
            }

            // Observers tied to this fragment's lifecycle fill in the image and the name as the
            // LiveData delivers them.
            product
                .getRectangleImageLiveData()
                .observe(this, imageView::setImageBitmap);

            TextView productNameTextView = rootView.findViewById(R.id.productNameTextView);
            product.getCustomNameLiveData().observe(this, productNameTextView::setText);

            ((TextView) rootView.findViewById(R.id.productEnergyCostTextView)).setText(AppUtils.formatCurrency(cost));
            ((TextView) rootView.findViewById(R.id.productPowerTextView)).setText(MathUtils.round(power, 2) + "");

            container.setVisibility(View.VISIBLE);
        }
    }

    private void showTopTwoProducts() {

        LinearLayout container = rootView.findViewById(R.id.allTimeMostExpensiveProductsLinearLayout);
        container.setVisibility(View.GONE);

        if (products.size() > 1) {
            // Takes the first two entries in the order devicesWithData returns them.
            AbstractDevice product1 = products.get(0);
            AbstractDevice product2 = products.get(1);
            double avgPower1 = product1.getPowerInfoFeature().getInfo().getAverage(ConsumptionStats.TimePeriod.AllTime);
            double avgPower2 = product2.getPowerInfoFeature().getInfo().getAverage(ConsumptionStats.TimePeriod.AllTime);
            // Unlike the single-device case, costs here are computed from power already rounded to
            // two places, e.g. 1.236 becomes 1.24 before it is multiplied by the rate.
            double power1 = MathUtils.round(avgPower1, 2);
            double power2 = MathUtils.round(avgPower2, 2);
            double cost1 = power1 * energyRates.getRate();
            double cost2 = power2 * energyRates.getRate();

            ImageView imageView1 = rootView.findViewById(R.id.product1ImageView);

            product1
                .getRectangleImageLiveData()
                .observe(this, imageView1::setImageBitmap);

            ImageView imageView2 = rootView.findViewById(R.id.product2ImageView);

            product2
                .getRectangleImageLiveData()
                .observe(this, imageView2::setImageBitmap);

            TextView product1NameTextView = rootView.findViewById(R.id.product1NameTextView);
            product1.getCustomNameLiveData().observe(this, product1NameTextView::setText);

            TextView product2NameTextView = rootView.findViewById(R.id.product2NameTextView);
            product2.getCustomNameLiveData().observe(this, product2NameTextView::setText);

            ((TextView) rootView.findViewById(R.id.product1EnergyCostTextView)).setText(AppUtils.formatCurrency(cost1));
            ((TextView) rootView.findViewById(R.id.product2EnergyCostTextView)).setText(AppUtils.formatCurrency(cost2));
            ((TextView) rootView.findViewById(R.id.product1PowerTextView)).setText(power1 + "");
            ((TextView) rootView.findViewById(R.id.product2PowerTextView)).setText(power2 + "");

            container.setVisibility(View.VISIBLE);
        }
    }

    private void showAllTimePower() {
        ((TextView) rootView.findViewById(R.id.allTimePowerTextView)).setText(MathUtils.round(allTimeKwh, 2) + "");
    }

    private void showBestRateBanner() {
        // The banner asking for a location shows only when the home address is empty. Tapping its
        // text starts setup in HomeLocationOnly mode.
        PlaceAddress address = home.getAddress();
        ((LinearLayout) rootView.findViewById(R.id.confirmBestEnergyRatesLinearLayout)).setVisibility(address.isEmpty() ? View.VISIBLE : View.GONE);

        TextView bannerTextView = rootView.findViewById(R.id.confirmBestEnergyRatesTextView);
        bannerTextView.setText(R.string.localize_for_best_energy_reporting);
        bannerTextView.setOnClickListener(v -> SetupFlow.start(SetupFlow.SetupMode.HomeLocationOnly));
    }

    private void showOverview() {
        ((TextView) rootView.findViewById(R.id.energyOverviewTextView)).setText(getFormattedString(R.string.energy_overview, home.getName()));
    }

    private void showEnergyRate() {
        ((TextView) rootView.findViewById(R.id.energyRateTextView)).setText(energyRates.getRateText(true) + "*");
    }

    private void showHomeImage() {
        ((ImageView) rootView.findViewById(R.id.homeImageView)).setImageBitmap(home.getPhoto());
    }

    private void showPreviousTotalCost() {

        // The row stays hidden until onBackPressed has stored a previous total.
        rootView.findViewById(R.id.previousTotalCostLinearLayout).setVisibility(energyRates.hasPreviousTotalCost() ? View.VISIBLE : View.GONE);

        if (energyRates.hasPreviousTotalCost()) {
            double previousCost = energyRates.getPreviousTotalCost();

            ViewEnergyCostProgressBar progressBar =  rootView.findViewById(R.id.previousTotalCostProgressBar);
            progressBar.setText(AppUtils.formatCurrency(previousCost));
            // The bar is scaled against the all-time bar's 75: a previous cost of 10 against an
            // all-time cost of 20 gives 37.5. With zero all-time cost the ratio is left unset,
            // which avoids dividing by zero.
            if (allTimeCost > 0) {
                progressBar.setProgressRatio((float) (previousCost * 75 / allTimeCost));
            }
        }
    }

    private void bindCloseButton() {
        ((ImageView)rootView.findViewById(R.id.xImageView)).setOnClickListener(this::onCloseClicked);
    }

    private void recalculateTotals() {

        // Energy data is refreshed before the stats are read, and the totals are zeroed so that
        // repeated calls do not accumulate.
        home.updateEnergyData();
        allTimeKwh = 0;
        allTimeHours = 0;
        allTimeCost = 0;

        for (AbstractDevice product : products) {
            ConsumptionStats stats = product.getPowerInfoFeature().getInfo();
            allTimeKwh = allTimeKwh + stats.getAverage(ConsumptionStats.TimePeriod.AllTime);
            // getBytes values are summed as they are and converted to hours below.
            allTimeHours = allTimeHours + stats.getBytes(ConsumptionStats.TimePeriod.AllTime);
        }

        // Divides by 3600 and rounds half up, so a sum of 5400 gives 1.5 and shows 2.
        allTimeHours = Math.round((float)allTimeHours/3600f);
        // Uses getRate, so a custom rate overrides the fetched ones.
        allTimeCost = allTimeKwh * energyRates.getRate();
    }

    public static BaseScreen newInstance() {
        return new FragmentMonthlyEnergyReport();
    }

    @Override
    public boolean accept(Event2 event) {

        // Events that arrive after the fragment is detached are ignored.
        if (isDetached()) {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent != null) {
            switch (appEvent) {
                case LOCATION_PERMISSION_CHANGED:
                case LOCATION_SERVICES_CHANGED:
                    showBestRateBanner();
                    break;
            }
        }

        HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);

        if (homeEvent != null) {
            switch (homeEvent) {
                case ENERGY_RATES_CHANGED:
                    showBestRateBanner();
                    break;
            }
        }

        // Returns false for every event, including the ones handled above.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Saves the all-time cost so the next report can show it as the previous total; returning
        // true marks the back press as handled.
        energyRates.setPreviousTotalCost(allTimeCost);
        NavigationController.getInstance().slideDown();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_monthly_energy_report, null);

        // Forces a fetch of both the state and national rates each time the report opens. The
        // sections below show the rates stored when they run, and a later ENERGY_RATES_CHANGED
        // only refreshes the banner here.
        home.getEnergyInformation().fetchStateAndUsRates(true);
        ((NavHost)getActivity()).getNavigation().refresh();

        bindCloseButton();
        showHomeImage();
        showOverview();
        // Must run before the power, hours, cost, previous-cost and product sections, which read
        // its totals.
        recalculateTotals();
        showAllTimePower();
        showAllTimeHours();
        showEnergyRate();
        showAllTimeCost();
        showPreviousTotalCost();
        showBestRateBanner();
        showMostExpensiveProduct();
        showTopTwoProducts();
        // Called last so that isNewMonthSinceViewed reports false until the month changes.
        energyRates.markReportViewed();

        return rootView;
    }
}
