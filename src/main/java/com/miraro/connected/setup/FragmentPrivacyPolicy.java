/*
 * Shows the privacy policy web page inside the shared website layout, with a localized toolbar
 * title and the primary background color; back removes it from the overlap stack.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsite;
import com.miraro.connected.main.NavigationController;

public class FragmentPrivacyPolicy extends FragmentWebsite {

    public static FragmentPrivacyPolicy newInstance() {
        return new FragmentPrivacyPolicy();
    }


    @Override
    public boolean onBackPressed() {
        // Back pops the overlap fragment rather than stepping the setup flow, and returning true
        // marks it handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_website, null);
        showWebsite("http://company.example/privacy/", true);
        setToolbarTitleRes(R.string.privacy_policy);
        setToolbarBackgroundColor(R.color.primary_background);
        return rootView;
    }
}
