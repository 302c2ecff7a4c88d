/*
 * Shows the average energy use, estimated cost and usage time for one device, or for a device and
 * its first related device together, over a selectable time period. newInstance stores the device,
 * period and compare flag. onCreateView draws them once through updateValues, and each
 * TIME_PERIOD_CHANGED event swaps the period and redraws. Cost is always kWh multiplied by the
 * current home's rate, read fresh on each redraw.
 */
package com.miraro.connected.energy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.eventbus.Event2;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConsumptionStats;

/**
 * Created through newInstance; the default constructor alone leaves device null, and updateValues
 * would then throw.
 */
public class FragmentEnergyReportTimePeriodValues extends BaseLifecycleFragment
{
    private AbstractDevice device;
    /**
     * Period currently displayed; starts as Daily and is replaced by TIME_PERIOD_CHANGED events.
     */
    private ConsumptionStats.TimePeriod timePeriod;
    /**
     * When true, the screen also shows per-product rows and the totals sum both devices.
     */
    private boolean compareTwoProducts;

    public FragmentEnergyReportTimePeriodValues()
    {
        timePeriod = ConsumptionStats.TimePeriod.Daily;
        compareTwoProducts = false;
    }

    /**
     * Recomputes every figure from the device statistics and writes them into the views; called on
     * creation and after each period change.
     */
    private void updateValues(){

        double kwhAverage, dollarsAverage;
        long timeUsed;

        ConsumptionStats usageStats = device.getPowerInfoFeature().getInfo();

        if(compareTwoProducts)
        {
            // Only the first related device is compared; if that entry is null the method returns
            // before touching any view, so the previous figures stay on screen.
            AbstractDevice secondDevice = device.getRelatedDevices().get(0);

            if(secondDevice == null)
            {
                return;
            }

            // The per-product sub-rows are made visible only in compare mode.
            rootView.findViewById(R.id.subTextPower).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.subTextCost).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.subTextTime).setVisibility(View.VISIBLE);

            TextView productOnePowerTextView = rootView.findViewById(R.id.productOnePowerTextView);
            TextView productTwoPowerTextView = rootView.findViewById(R.id.productTwoPowerTextView);

            TextView productOneCostTextView = rootView.findViewById(R.id.productOneCostTextView);
            TextView productTwoCostTextView = rootView.findViewById(R.id.productTwoCostTextView);

            TextView productOneTimeTextView = rootView.findViewById(R.id.productOneTimeTextView);
            TextView productTwoTimeTextView = rootView.findViewById(R.id.productTwoTimeTextView);

            ConsumptionStats usageStatsTwo = secondDevice.getPowerInfoFeature().getInfo();

            double primaryProductKwh = usageStats.getAverage(timePeriod);
            // Cost is kWh times the home rate, for example 1.5 kWh at a rate of 0.12 gives 0.18.
            double primaryProductCost = primaryProductKwh * DeviceRegistry.getInstance().getCurrentHome().getEnergyInformation().getRate();
            // The value from getBytes for the period is what the screen formats as hours.
            long primaryProductTime = usageStats.getBytes(timePeriod);

            double secondaryProductKwh = usageStatsTwo.getAverage(timePeriod);
            double secondaryProductCost = secondaryProductKwh * DeviceRegistry.getInstance().getCurrentHome().getEnergyInformation().getRate();
            long secondaryProductTime = usageStatsTwo.getBytes(timePeriod);

            productOnePowerTextView.setText(AppUtils.formatKwh(primaryProductKwh));
            productTwoPowerTextView.setText(AppUtils.formatKwh(secondaryProductKwh));

            productOneCostTextView.setText(AppUtils.formatCurrency(primaryProductCost));
            productOneTimeTextView.setText(AppUtils.formatHours(primaryProductTime));

            productTwoCostTextView.setText(AppUtils.formatCurrency(secondaryProductCost));
            productTwoTimeTextView.setText(AppUtils.formatHours(secondaryProductTime));

            // In compare mode the headline figures are sums of both products, for example 1.5 kWh
            // plus 2.0 kWh shows 3.5 kWh, and likewise for cost and time.
            kwhAverage = primaryProductKwh + secondaryProductKwh;
            dollarsAverage = primaryProductCost + secondaryProductCost;
            timeUsed = primaryProductTime + secondaryProductTime;
        }
        else
        {
            // Single-device mode: the headline figures are just this device's average, its cost at
            // the home rate, and its time.
            kwhAverage = usageStats.getAverage(timePeriod);
            dollarsAverage = kwhAverage * DeviceRegistry.getInstance().getCurrentHome().getEnergyInformation().getRate();
            timeUsed = usageStats.getBytes(timePeriod);
        }

        TextView powerUsedTextView = rootView.findViewById(R.id.averagePowerUsedTextView);
        TextView estimatedCostTextView = rootView.findViewById(R.id.averageEstimatedCostTextView);
        TextView averageTimeUsedTextView = rootView.findViewById(R.id.averageTimeUsedTextView);

        powerUsedTextView.setText(AppUtils.formatKwh(kwhAverage));
        estimatedCostTextView.setText(AppUtils.formatCurrency(dollarsAverage));
        averageTimeUsedTextView.setText(AppUtils.formatHours(timeUsed));
    }

    /**
     * Fields are assigned directly after construction rather than through arguments, so the values
     * live only in this instance.
     */
    public static BaseScreen newInstance(AbstractDevice device, ConsumptionStats.TimePeriod newTimePeriod, boolean compareTwoProducts)
    {
        FragmentEnergyReportTimePeriodValues fragmentEnergyReportAverageValues = new FragmentEnergyReportTimePeriodValues();
        fragmentEnergyReportAverageValues.device = device;
        fragmentEnergyReportAverageValues.timePeriod = newTimePeriod;
        fragmentEnergyReportAverageValues.compareTwoProducts = compareTwoProducts;
        return fragmentEnergyReportAverageValues;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated against the container without attaching it, and values are drawn immediately so
        // the screen never shows empty labels.
        rootView = inflater.inflate(R.layout.fragment_energy_report_average_values, container, false);
        updateValues();
        return rootView;
    }


    @Override
    public boolean onEvent(Event2 event) {
        // Events arriving with no view are ignored, because updateValues needs rootView.
        if (isDetached()) {
            return false;
        }
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case TIME_PERIOD_CHANGED:
                    // The event's first parameter must be a ConsumptionStats.TimePeriod, or the
                    // cast throws.
                    timePeriod = (ConsumptionStats.TimePeriod) event.getParam(0);
                    updateValues();
                    break;
                default:
                    break;
            }
        }
        // Always returns false, including after handling the period change.
        return false;
    }
}
