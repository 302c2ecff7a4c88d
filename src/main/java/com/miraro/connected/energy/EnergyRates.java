/*
 * Keeps a home's electricity rates (a user-set custom rate, a fetched state rate and a fetched
 * national rate), the last total cost shown and when the monthly report was last viewed. getRate
 * picks the custom rate if one is set; otherwise getBestRate uses the state rate for US or
 * Canadian addresses, then the national rate, then a fixed fallback. Both constructors end by
 * calling fetchRates, which requests only rates that are still missing. Every setter marks the
 * home dirty, and the rate setters also post ENERGY_RATES_CHANGED. toJson and the JSON constructor
 * carry the fields through a round trip.
 */
package com.miraro.connected.energy;

import app.events.HomeEvent;
import app.http.ElectricityRateFetcher;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EnergyRates {

    public EnergyRates(Home home) {
        // home is assigned first because fetchRates reads the home's address.
        this.home = home;
        customEnergyRate = null;
        stateEnergyRate = null;
        usNationalEnergyRate = null;
        signedUpWithConstellationEnergy = false;
        previousTotalEnergyCost = null;
        viewedReportTimestamp = null;
        fetchRates();
    }

    public EnergyRates(Home home, JSONObject json) {

        try {
            this.home = home;
            // Absent keys come back as null, which matches toJson, since putting a null value into
            // a JSONObject removes the key.
            customEnergyRate = json.has("customEnergyRate") ? json.getDouble("customEnergyRate") : null;
            stateEnergyRate = json.has("stateEnergyRate") ? json.getDouble("stateEnergyRate") : null;
            usNationalEnergyRate = json.has("usNationalEnergyRate") ? json.getDouble("usNationalEnergyRate") : null;
            signedUpWithConstellationEnergy = json.has("signedUpWithConstellationEnergy") && json.getBoolean("signedUpWithConstellationEnergy");
            previousTotalEnergyCost = json.has("previousTotalEnergyCost") ? json.getDouble("previousTotalEnergyCost") : null;
            // A missing view timestamp becomes the current time, so isNewMonthSinceViewed stays
            // false until the calendar month changes.
            viewedReportTimestamp = json.has("viewedMonthlyEnergyReportTimestamp") ? json.getLong("viewedMonthlyEnergyReportTimestamp") : Calendar.getInstance().getTimeInMillis();
            fetchRates();
        } catch (JSONException e) {
        }
    }

    private Home home;
    private Double customEnergyRate;
    private Double stateEnergyRate;
    private Double usNationalEnergyRate;
    private boolean signedUpWithConstellationEnergy;
    private Double previousTotalEnergyCost;
    private Long viewedReportTimestamp; // in milliseconds

    /**
     * Negative, NaN and infinite rates print as 0. The pattern keeps up to four decimals without
     * trailing zeros, so 0.123456 gives "0.1235" and 12.9 gives "12.9", followed by the unit
     * suffix string when withUnit is set.
     */
    private String formatRate(double rate, boolean withUnit) {

        if (rate < 0 || Double.isNaN(rate) || Double.isInfinite(rate)) {
            rate = 0;
        }

        DecimalFormat format = new DecimalFormat("#.####");
        String unitText = AppUtils.getAppString(R.string.cost_per_kwh_unit_suffix_string);
        return format.format(rate) + ((withUnit) ? unitText : "");
    }

    /**
     * An unset rate formats as "" rather than as 0.
     */
    private String formatRateOrEmpty(Double rate, boolean withUnit) {
        return rate != null ? formatRate(rate, withUnit) : "";
    }

    private double getStateRateOrDefault() {
        return stateEnergyRate != null ? stateEnergyRate : 1;
    }

    private double getUsRateOrDefault() {
        return usNationalEnergyRate != null ? usNationalEnergyRate : 1;
    }

    private boolean hasStateRate() {
        return stateEnergyRate != null;
    }

    private boolean hasUsRate() {
        return usNationalEnergyRate != null;
    }

    /**
     * This is a non-forced fetch, so only rates that are still null are requested.
     */
    private void fetchRates() {
        fetchStateAndUsRates(false);
    }

    /**
     * Used by the fetch callbacks and by clearRates; null clears the rate and still posts the
     * change event.
     */
    private void setStateRate(Double stateRate) {
        this.stateEnergyRate = stateRate;
        EventBus.getInstance().postKey(HomeEvent.ENERGY_RATES_CHANGED);
        home.markDirty();
    }

    private void setUsRate(Double usRate) {
        this.usNationalEnergyRate = usRate;
        EventBus.getInstance().postKey(HomeEvent.ENERGY_RATES_CHANGED);
        home.markDirty();
    }

    public void markReportViewed() {
        this.viewedReportTimestamp = Calendar.getInstance().getTimeInMillis();
        home.markDirty();
    }

    /**
     * Compares months as year*12+month so that a year boundary counts: December of year Y gives
     * Y*12+11 and January of Y+1 gives Y*12+12, which differ. A null timestamp returns false.
     */
    public boolean isNewMonthSinceViewed() {
        if (viewedReportTimestamp == null) {
            return false;
        }

        Calendar nowCal = Calendar.getInstance();
        int thisMonth = nowCal.get(Calendar.YEAR) * 12 + nowCal.get(Calendar.MONTH);
        Calendar reportCal = Calendar.getInstance();
        reportCal.setTimeInMillis(viewedReportTimestamp);
        int reportMonth = reportCal.get(Calendar.YEAR) * 12 + reportCal.get(Calendar.MONTH);
        return thisMonth != reportMonth;
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("customEnergyRate", customEnergyRate);
            json.put("stateEnergyRate", stateEnergyRate);
            json.put("usNationalEnergyRate", usNationalEnergyRate);
            json.put("signedUpWithConstellationEnergy", signedUpWithConstellationEnergy);
            json.put("previousTotalEnergyCost", previousTotalEnergyCost);
            json.put("viewedMonthlyEnergyReportTimestamp", viewedReportTimestamp);
        } catch (JSONException e) {}

        return json;
    }

    public Double getCustomRate() {
        // Returns 1 when no custom rate is set; getRate only calls it after hasCustomRate is true.
        return customEnergyRate != null ? customEnergyRate : 1;
    }

    public double getRate() {

        if (hasCustomRate()) {
            return getCustomRate();
        }

        return getBestRate();
    }

    public String getRateText(boolean showUnit) {
        return formatRate(getRate(), showUnit);
    }

    public Double getPreviousTotalCost() {
        return previousTotalEnergyCost;
    }

    public String getStateRateText(boolean showUnit) {
        return formatRateOrEmpty(stateEnergyRate, showUnit);
    }

    /**
     * The state rate is used only when the address is in the US or Canada and a state rate is
     * stored. Otherwise the stored national rate is used, and if there is none, the fixed 12.9.
     */
    public double getBestRate() {

        if (home.getAddress().isUsOrCanada() && hasStateRate()) {
            return getStateRateOrDefault();
        }

        if (hasUsRate()) {
            return getUsRateOrDefault();
        }

        return 12.9;
    }

    public String getBestRateText(boolean showUnit) {
        return formatRate(getBestRate(), showUnit);
    }

    public String getUsRateText(boolean showUnit) {
        return formatRateOrEmpty(usNationalEnergyRate, showUnit);
    }

    public boolean hasCustomRate() {
        return customEnergyRate != null;
    }

    public boolean hasPreviousTotalCost() {
        return previousTotalEnergyCost != null;
    }

    public void fetchStateAndUsRates(boolean force) {

        // Parsed as (US or Canada and no state rate) or force. A forced call therefore also
        // fetches for other addresses, where getState returns the R.string.us string.
        if (home.getAddress().isUsOrCanada() && !hasStateRate() || force) {
            new ElectricityRateFetcher(home.getAddress().getState(), new ElectricityRateFetcher.RateCallback() {
                @Override
                public void onRate(double rate) {
                    try {
                        setStateRate(rate);
                        Logger.log("State energy rate is: " + getStateRateText(true));
                    } catch (NumberFormatException e) {
                    }
                }
            }).fetchRate();
        }

        // The national rate is fetched with the fixed code "US" whenever it is missing, whatever
        // the home's country, and also when forced.
        if (!hasUsRate() || force) {
            new ElectricityRateFetcher("US", new ElectricityRateFetcher.RateCallback() {
                @Override
                public void onRate(double rate) {
                    setUsRate(rate);
                    Logger.log("US national energy rate is: " + getUsRateText(true));
                }
            }).fetchRate();
        }
    }

    /**
     * Both setters run with null before fetchRates, so the non-forced fetch sees both rates
     * missing and requests them again. Two change events are posted before the fetch.
     */
    public void clearRates() {
        setStateRate(null);
        setUsRate(null);
        fetchRates();
    }

    /**
     * Passing null removes the override, and getRate then falls back to getBestRate.
     */
    public void setCustomRate(Double customRate) {
        this.customEnergyRate = customRate;
        EventBus.getInstance().postKey(HomeEvent.ENERGY_RATES_CHANGED);
        home.markDirty();
    }

    /**
     * Unlike the rate setters, this posts no event and only marks the home dirty.
     */
    public void setPreviousTotalCost(Double energyCost) {
        this.previousTotalEnergyCost = energyCost;
        home.markDirty();
    }

    public void setSignedUp(boolean signedUp) {
        this.signedUpWithConstellationEnergy = signedUp;
        home.markDirty();
    }
}
