/*
 * Lets the user see and override the electricity rate used for cost estimates of the current home.
 * The constructor captures the home, its address and its rate object once. onCreateView then fills
 * the labels and the rate field from them, choosing between a custom rate, the state rate for US
 * or Canadian addresses, and the national rate. Saving parses the field into the rate object, and
 * resetting clears the custom rate. Both then pop this overlay through onBackPressed.
 */
package com.miraro.connected.energy;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.BaseScreen;
import com.cyritro.ui.view.CallbackEditText;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.DecimalInputFilter;
import com.miraro.connected.view.CustomEditText;

/**
 * Retained overlay screen; every view lookup goes through rootView, so the setup helpers assume
 * onCreateView has already inflated it.
 */
public class FragmentEnergyRates extends BaseLifecycleFragment {

    private final EnergyRates rates;
    private final PlaceAddress region;
    private final Home home;

    /**
     * Reads the current home at construction time, so a current home must exist or the getAddress
     * call throws; later home switches are not reflected in this instance.
     */
    public FragmentEnergyRates()
    {
        home = DeviceRegistry.getInstance().getCurrentHome();
        region = home.getAddress();
        rates = home.getEnergyInformation();
    }

    /**
     * Typing feedback: Done is enabled only when the text could be parsed, so "", "." and ","
     * disable it while "0." or ",5" enable it; fromUser is not consulted.
     */
    private void updateToolbarOption(String value, boolean fromUser)
    {
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        toolbar.setRightToolbarOptionTextEnabled(value.length() > 0 && !value.equals(".") && !value.equals(","));
    }

    /**
     * Drops the custom rate and the signed-up flag together, then closes the overlay, so reopening
     * falls back to the state or national rate.
     */
    private void resetCustomRates(View v)
    {
        rates.setCustomRate(null);
        rates.setSignedUp(false);
        onBackPressed();
    }

    /**
     * Fills the field with the current rate, shows the best rate as the hint, and puts the cursor
     * after the text so the user edits at the end.
     */
    private void setupRateEditText() {
        CustomEditText rateEditText = rootView.findViewById(R.id.energyRateEditText);
        rateEditText.setText(rates.getRateText(false));
        rateEditText.setHint(rates.getBestRateText(false));
        rateEditText.setSelection(rateEditText.getText().toString().length());
        InputFilter decimalInputFilter = new DecimalInputFilter(11, 4);
        // Replaces any filters set from the layout with the decimal filter alone.
        rateEditText.setFilters(new InputFilter[] { decimalInputFilter });
        rateEditText.setOnTextChangedListener((value, fromUser) -> updateToolbarOption(value, fromUser));
        rateEditText.setOnFinishedListener(new CallbackEditText.FinishListener()
        {
            @Override
            public void onConfirm(String value) {
                Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
                // Pressing Enter saves only when the toolbar already allows it, so an empty field
                // or a lone separator never reaches Double.parseDouble.
                if (toolbar.isRightOptionEnabled()) {
                    onRightToolbarOption();
                }
            }

            @Override
            public void onCancel(String value) {

            }
        });
    }

    /**
     * The link to the estimated-cost explanation is hidden while a custom rate is set, because
     * that text describes the published rates.
     */
    private void setupEstimatedCostLink() {
        LinearLayout estimatedCostInformationLinearLayout = rootView.findViewById(R.id.estimatedCostInformationLinearLayout);
        estimatedCostInformationLinearLayout.setVisibility(rates.hasCustomRate() ? View.GONE : View.VISIBLE);
        TextView estimatedCostInformationTextView = rootView.findViewById(R.id.estimatedCostInformationTextView);
        estimatedCostInformationTextView.setOnClickListener((View v) -> NavigationController.getInstance().showFragmentOverlap(FragmentEstimatedCost.newInstance()));
    }

    /**
     * Picks the heading with the same precedence as the state label: custom rate first, then a US
     * or Canadian address (for example, a Texas address gets the state-formatted string),
     * otherwise the national text.
     */
    private void setupMessage1() {
        TextView message1TextView = rootView.findViewById(R.id.message1TextView);
        String message1;
        if (rates.hasCustomRate()) {
            message1 = getString(R.string.energy_rates_custom);
        } else if (region.isUsOrCanada()) {
            message1 = getFormattedString(R.string.energy_rates_state, region.getState());
        } else {
            message1 = getString(R.string.energy_rates_us_national);
        }
        message1TextView.setText(message1);
    }

    private void setupMessage2() {
        TextView message2TextView = rootView.findViewById(R.id.message2TextView);
        message2TextView.setVisibility(rates.hasCustomRate() ? View.GONE : View.VISIBLE);
    }

    /**
     * The reset link appears only when there is a custom rate to reset.
     */
    private void setupNoLongerWantCustom() {
        TextView noLongerWantCustomAveragesTextView = rootView.findViewById(R.id.noLongerWantCustomAveragesTextView);
        noLongerWantCustomAveragesTextView.setVisibility(rates.hasCustomRate() ? View.VISIBLE : View.GONE);
        noLongerWantCustomAveragesTextView.setOnClickListener(v -> resetCustomRates(v));
    }

    /**
     * Label next to the rate: the "my" string for a custom rate, the address's state for US or
     * Canada, otherwise the USA string.
     */
    private void setupStateAbbreviation() {
        String stateAbbreviation;
        TextView stateAbbreviationTextView = rootView.findViewById(R.id.stateAbbreviationTextView);
        if (rates.hasCustomRate()) {
            stateAbbreviation = getString(R.string.my);
        } else if (region.isUsOrCanada()) {
            stateAbbreviation = region.getState();
        } else {
            stateAbbreviation = getString(R.string.usa);
        }
        stateAbbreviationTextView.setText(stateAbbreviation);
    }


    @Override
    public boolean isRetained() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the setup order does not matter because each helper only
        // reads the fields and its own views.
        rootView = inflater.inflate(R.layout.fragment_energy_rates, null);
        setupStateAbbreviation();
        setupMessage1();
        setupMessage2();
        setupRateEditText();
        setupNoLongerWantCustom();
        setupEstimatedCostLink();
        return rootView;
    }

    public static BaseScreen newInstance() {
        return new FragmentEnergyRates();
    }

    /**
     * Closing this screen always pops the overlap stack and reports the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public void onLeftToolbarOption() {
        onBackPressed();
    }

    @Override
    public void onRightToolbarOption() {
        CustomEditText rateEditText = rootView.findViewById(R.id.energyRateEditText);
        // Commas become dots so locales that type "0,15" save 0.15, the same value as "0.15".
        double customRate = Double.parseDouble(rateEditText.getText().toString().replaceAll(",", "."));
        rates.setCustomRate(customRate);
        onBackPressed();
    }
}
