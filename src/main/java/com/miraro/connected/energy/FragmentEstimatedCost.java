/*
 * Explains how the estimated cost is derived for the current home. The text names the home's state
 * and its state rate when the address is in the US or Canada, or the national label and the US
 * rate otherwise. A link in that text opens FragmentEstimatedCostUrl as an overlap screen.
 */
package com.miraro.connected.energy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.LinkText;

/**
 * Like the rates screen, it captures the current home, its address and its rates at construction,
 * so a current home must exist.
 */
class FragmentEstimatedCost extends BaseLifecycleFragment {

    private final EnergyRates rates;
    private final PlaceAddress region;
    private final Home home;

    public FragmentEstimatedCost()
    {
        home = DeviceRegistry.getInstance().getCurrentHome();
        region = home.getAddress();
        rates = home.getEnergyInformation();
    }

    private void setupCostText() {
        TextView estimatedCostTextView = rootView.findViewById(R.id.estimatedCostTextView);
        String stateText;
        String costText;
        // Same region rule as the rates screen, without a custom-rate branch: only US or Canadian
        // addresses get the state name and the state rate text.
        if (region.isUsOrCanada()) {
            stateText = region.getState();
            costText =  rates.getStateRateText(true);
        } else {
            stateText = getString(R.string.national);
            costText =  rates.getUsRateText(true);
        }
        estimatedCostTextView.setText(getFormattedString(R.string.estimated_cost_message, stateText, costText));
        // Linkify runs after setText so it works on the final formatted message, and any link in
        // it opens the source website overlay.
        LinkText.linkify(estimatedCostTextView, link -> NavigationController.getInstance().showFragmentOverlap(FragmentEstimatedCostUrl.newInstance()));
    }

    public static BaseScreen newInstance() {
        return new FragmentEstimatedCost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_estimated_cost, null);
        setupCostText();
        return rootView;
    }
}
