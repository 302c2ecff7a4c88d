/*
 * Shows the current home's energy report: a summary of energy, estimated cost and usage time over
 * the selected period, an average-cost marker, and one row per energy-capable device with its
 * share of the total and its cost. refreshAll runs a fixed sequence: the empty state, then
 * rebuilding products and the all-time totalPower, then the summary, which also sets maxPower,
 * then the list. Rows read both totalPower and maxPower when bound, so the summary must be
 * computed before the list is refreshed. Sync, refresh, period, rate, home, device-initialized and
 * deletion events each trigger a full refresh.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.AppEvent;
import app.events.HomeEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.SmartFan;
import com.miraro.connected.device.SmartFanLight;
import com.miraro.connected.energy.EnergyRates;
import com.miraro.connected.overflow_menu.OverflowMenuEnergyReport;
import com.miraro.connected.product.FragmentProductEnergyReport;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConsumptionStats;
import com.miraro.connected.view.AverageCostProgressBar1;
import com.miraro.connected.view.AverageCostVerticalDottedLine;

import app.ui.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentEnergyReport extends BaseLifecycleFragment {
    /**
     * Energy-capable devices shown as rows; SmartFanLight devices are left out and shown in their
     * fan's row instead.
     */
    private final List<AbstractDevice> products = new ArrayList<>();
    private EnergyReportAdapter adapter;
    /**
     * All-time average summed over every energy-capable device, fan lights included; it is the
     * denominator for the share percentages. The local of the same name in updateSummary is a
     * separate period total and does not change this field.
     */
    private double totalPower;
    /**
     * The largest selected-period average among the listed devices, set by updateSummary; bars are
     * scaled against it.
     */
    private double maxPower;

    public static BaseScreen newInstance() {
        return new FragmentEnergyReport();
    }

    @Override
    public boolean accept(Event2 event) {
        if(this.isDetached()) {
            return false;
        }
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case SYNC_DATA_CHANGED:
                case FORCE_UI_REFRESH:
                // The rows' shares are of the all-time total, which the reads since may have changed.
                case TIME_PERIOD_CHANGED:
                    refreshAll();
                    break;
            }
        }
        HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);
        if (homeEvent != null) {
            switch (homeEvent) {
                case PRODUCT_ADDED_TO_ROOM:
                case ENERGY_RATES_CHANGED:
                case SELECTED_HOME_CHANGED:
                    refreshAll();
                    break;
            }
        }
        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        if (deviceEvent != null) {
            switch (deviceEvent) {
                case STATE_EVENT:
                    DeviceStateListener.StateEvent stateEvent = event.getParamOfType(DeviceStateListener.StateEvent.class);
                    // Only a device entering the INITIALIZED state triggers a refresh; other state
                    // changes are ignored.
                    if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED)) {
                        refreshAll();
                    }
                    break;
            }
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {
                case PRODUCT_DELETED:
                    refreshAll();
                    break;
            }
        }
        return false;
    }

    @Override
    public BaseScreen getOverflowMenuFragment() {
        return OverflowMenuEnergyReport.newInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before refreshAll, which looks up views in rootView.
        rootView = inflater.inflate(R.layout.fragment_energy_report, null);
        refreshAll();
        return rootView;
    }

    /**
     * Refresh all visible data on the fragment.
     */
    private void refreshAll() {
        updateEmptyState();
        refreshProducts();
        updateSummary();
        updateRecyclerView();
    }


    /**
     * Setup the {@code products} list to match the current {@link Home}'s list of products.
     */
    private void refreshProducts() {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        // Energy data is updated before any device's stats are read.
        home.updateEnergyData();
        products.clear();
        totalPower = 0;
        for (AbstractDevice d : home.devicesList()) {
            // No data, don't show it
            if (d.getConnection().isEnergyCapable() && d.getPowerInfoFeature() != null) {
                ConsumptionStats stats = d.getPowerInfoFeature().getInfo();
                // The light's usage is added before the SmartFanLight skip, so lights count toward
                // totalPower even though they get no row of their own.
                totalPower += stats.getAverage(ConsumptionStats.TimePeriod.AllTime);
                if (d instanceof SmartFanLight) {
                    continue;
                }
                products.add(d);
            }
        }
        // The adapter is created only once. It reads the current home's rates at each bind.
        if (adapter == null) {
            adapter = new EnergyReportAdapter();
        }
    }

    /**
     * Checks if there are any {@link AbstractDevice}s with data, and updates the UI accordingly.
     */
    private void updateEmptyState() {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        // The empty layout and the report are shown as alternatives, depending on whether any
        // device in the home has data.
        if (home.devicesWithData().size() == 0) {
            rootView.findViewById(R.id.no_energy_products_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.scroll_view_energy_report).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.no_energy_products_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.scroll_view_energy_report).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the summary display with the most recent {@link ConsumptionStats} data.
     */
    private void updateSummary() {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        final EnergyRates rates = home.getEnergyInformation();
        final ConsumptionStats.TimePeriod period = SettingsStore.getInstance().getTimePeriod();

        // totalHours sums each device's getBytes for the period and is shown as a duration.
        long totalHours = 0;
        double totalPower = 0.0;
        maxPower = 0;
        for (AbstractDevice d : products) {
            ConsumptionStats stats = d.getPowerInfoFeature().getInfo();
            totalHours += stats.getBytes(period);
            totalPower += stats.getAverage(period);
            maxPower = Math.max(maxPower, stats.getAverage(period));
        }
        // Estimated cost is the rate times the summed period average of the listed devices.
        final double estimatedCostDollars = rates.getRate() * totalPower;

        ((TextView) rootView.findViewById(R.id.wattageTextView)).setText(AppUtils.formatKwh(totalPower));
        ((TextView) rootView.findViewById(R.id.estimatedCostTextView)).setText(AppUtils.formatCurrency(estimatedCostDollars));
        ((TextView) rootView.findViewById(R.id.hoursUsedTextView)).setText(AppUtils.formatDuration(totalHours));

        // Average cost
        final int productCount = products.isEmpty() ? 1 : products.size();
        // With no devices the count is taken as 1, which avoids a division by zero. Example: 3
        // devices totalling 6 give an average of 2; with maxPower 4 the line sits at (2*100)/4 =
        // 50. When maxPower is 0 the position is -1.
        final double averageWatts = totalPower / (double) productCount;
        final double averageCost = rates.getRate() * averageWatts;
        final int averageLinePosition = maxPower != 0 ? (int) ((averageWatts * 100.0) / maxPower) : -1;
        final AverageCostVerticalDottedLine dottedLine = rootView.findViewById(R.id.averageCostDottedLine);
        dottedLine.setAverageCost(AppUtils.formatCurrency(averageCost));
        // The average marker is shown only when more than one device is listed.
        dottedLine.setVisibility(productCount > 1 ? View.VISIBLE : View.GONE);
        dottedLine.setDottedLinePosition(averageLinePosition);

        TextView averageCostTextView = rootView.findViewById(R.id.averageCostTextView);
        averageCostTextView.setText(getFormattedIdString(R.string.average_cost, period.getLabelRes()));
    }

    private void updateRecyclerView() {
        final RecyclerView rv = rootView.findViewById(R.id.totalAverageCostRecyclerView);
        // A new layout manager is set on each call; the adapter is attached the first time and
        // only notified after that.
        rv.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        if (rv.getAdapter() == null) {
            rv.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the list is rebound on resume; the totals and the summary are not recomputed here.
        updateRecyclerView();
    }

    private class EnergyReportAdapter extends RecyclerView.Adapter<EnergyViewHolder> {
        /**
         * Both are read again on each bind, so changed rates show without creating a new adapter.
         */
        private Home home;
        private EnergyRates tariff;

        EnergyReportAdapter() {
            home = DeviceRegistry.getInstance().getCurrentHome();
            tariff = home.getEnergyInformation();
        }

        @Override
        public EnergyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_energy_report_list_item, parent, false);
            return new EnergyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EnergyViewHolder holder, int position) {
            home = DeviceRegistry.getInstance().getCurrentHome();
            tariff = home.getEnergyInformation();
            AbstractDevice device = products.get(position);
            // Fan rows use the two-bar layout, with the fan and its light side by side.
            if (device instanceof SmartFan || device instanceof SmartFanLight) {
                bindSmartFanItem(holder, device);
            } else {
                bindSingleItem(holder, device);
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        private void bindSmartFanItem(final EnergyViewHolder holder, final AbstractDevice device) {

            // The light is the fan's first related device; if it is null, the method returns
            // before touching the row.
            AbstractDevice light = device.getRelatedDevices().get(0);
            if (light == null) {
                return;
            }

            holder.powerBar.setVisibility(View.GONE);
            holder.dualPowerLayout.setVisibility(View.VISIBLE);

            holder.thumbnail.setImageBitmap(device.getRectangleImageLiveData().getValue());
            holder.listItemLayout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(FragmentProductEnergyReport.newInstance(device, false)));

            final ConsumptionStats fanStats = device.getPowerInfoFeature().getInfo();
            final ConsumptionStats lightStats = light.getPowerInfoFeature().getInfo();
            final ConsumptionStats.TimePeriod period = SettingsStore.getInstance().getTimePeriod();
            final double round = 100;
            // Shares use all-time averages over the all-time totalPower. The fan ratio is scaled
            // by 100 on the clamp line, the light's right away, and both end as percentages
            // clamped to 0 through 100. Example: fan 30, light 10, total 200 gives 15% and 5%, and
            // the row shows 20%.
            double fanPercentage = totalPower != 0 ? (fanStats.getAverage(ConsumptionStats.TimePeriod.AllTime) / totalPower) : 0;
            double lightPercentage = round * (totalPower != 0 ? (lightStats.getAverage(ConsumptionStats.TimePeriod.AllTime) / totalPower) : 0);

            fanPercentage = MathUtils.clamp(round * fanPercentage, 0, 100);
            lightPercentage = MathUtils.clamp(lightPercentage, 0, 100);

            holder.productOneText.setText(AppUtils.formatPercent(fanPercentage,2));
            holder.productTwoText.setText(AppUtils.formatPercent(lightPercentage,2));
            holder.percentText.setText(AppUtils.formatPercent(fanPercentage + lightPercentage,2));

            // Costs use the selected period's averages, unlike the shares above.
            final double fanCost = tariff.getRate() * fanStats.getAverage(period);
            final double lightCost = tariff.getRate() * lightStats.getAverage(period);

            // Bar lengths are relative to the largest period average. Example: a fan average of 4
            // with maxPower 8 fills 50 of 100.
            double fanBarPercentage = maxPower != 0 ? (fanStats.getAverage(period) / maxPower) * round : 0;
            double lightBarPercentage = maxPower != 0 ? (lightStats.getAverage(period) / maxPower) * round : 0;
            holder.powerBarOne.setAverageCost(AppUtils.formatCurrency(fanCost));
            holder.powerBarOne.setProgress((int) fanBarPercentage);

            holder.powerBarTwo.setAverageCost(AppUtils.formatCurrency(lightCost));
            holder.powerBarTwo.setProgress((int) lightBarPercentage);
        }

        private void bindSingleItem(final EnergyViewHolder holder, final AbstractDevice device) {

            holder.powerBar.setVisibility(View.VISIBLE);
            holder.dualPowerLayout.setVisibility(View.GONE);

            final ConsumptionStats stats = device.getPowerInfoFeature().getInfo();
            final ConsumptionStats.TimePeriod period = SettingsStore.getInstance().getTimePeriod();
            final double round = 100;

            holder.listItemLayout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(FragmentProductEnergyReport.newInstance(device, false)));
            // The share uses the all-time average; the bar and the cost below use the selected
            // period. Example: 50 of a 200 total shows 25%.
            double highestCostPercentage = round * (totalPower != 0 ? (stats.getAverage(ConsumptionStats.TimePeriod.AllTime) / totalPower) : 0);
            highestCostPercentage = MathUtils.clamp(highestCostPercentage, 0, 100);

            holder.thumbnail.setImageBitmap(device.getRectangleImageLiveData().getValue());
            holder.percentText.setText(AppUtils.formatPercent(highestCostPercentage, 2));

            // Average Cost
            final double averageCost = tariff.getRate() * stats.getAverage(period);
            // 0 when maxPower is 0; otherwise the average as a percentage of the largest,
            // truncated to an int.
            double averageCostProgress = maxPower != 0 ? (stats.getAverage(period) / maxPower) * round : 0;
            holder.powerBar.setAverageCost(AppUtils.formatCurrency(averageCost));
            holder.powerBar.setProgress((int)averageCostProgress);
        }
    }

    /**
     * One layout holds both the single bar and the two-bar section; binding toggles which one is
     * visible.
     */
    private class EnergyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout listItemLayout;
        private final RelativeLayout dualPowerLayout;
        private final ImageView thumbnail;
        private final TextView percentText;
        private final AverageCostProgressBar1 powerBar;
        private final AverageCostProgressBar1 powerBarOne;
        private final AverageCostProgressBar1 powerBarTwo;
        private final TextView productOneText;
        private final TextView productTwoText;

        EnergyViewHolder(View v) {
            super(v);
            listItemLayout = v.findViewById(R.id.listItemRelativeLayout);
            dualPowerLayout = v.findViewById(R.id.dualPowerBarLayout);
            thumbnail = v.findViewById(R.id.thumbnailImageView);
            percentText = v.findViewById(R.id.percentTextView);
            powerBar = v.findViewById(R.id.powerBar);
            powerBarOne = v.findViewById(R.id.powerBarOne);
            powerBarTwo = v.findViewById(R.id.powerBarTwo);
            productOneText = v.findViewById(R.id.productOneTextView);
            productTwoText = v.findViewById(R.id.productTwoTextView);
        }
    }
}
