/*
 * Opens the estimated-cost source page, the string resource estimated_cost_url, in the shared
 * website screen and titles its toolbar with the US Energy Information Administration string.
 */
package com.miraro.connected.energy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsite;

public class FragmentEstimatedCostUrl extends FragmentWebsite {

    public FragmentEstimatedCostUrl() {

    }

    public static FragmentEstimatedCostUrl newInstance() {
        return new FragmentEstimatedCostUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_website, null);
        showWebsite(getString(R.string.estimated_cost_url), true);
        setToolbarTitleRes(R.string.us_energy_information_administration);
        return rootView;
    }
}
