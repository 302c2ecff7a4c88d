/*
 * Shows an account-switching support web page inside the FragmentWebsite layout, with its own
 * toolbar title. newInstance only constructs the fragment, and onCreateView does all of the setup.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsite;

public class FragmentSwitchingYourAccountMoreInformation extends FragmentWebsite {

    public static FragmentSwitchingYourAccountMoreInformation newInstance() {

        // Create and return the fragment.

        return new FragmentSwitchingYourAccountMoreInformation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent returns the layout root unattached. It is stored in
        // rootView before the page and the title are set.
        rootView = inflater.inflate(R.layout.fragment_website, null);

        // Show the website.

        showWebsite("https://www.vendor.example/support-home-assistant-switching-accounts/", true);

        // Set the title.

        setToolbarTitleRes(R.string.switching_your_account_title);

        return rootView;
    }
}
