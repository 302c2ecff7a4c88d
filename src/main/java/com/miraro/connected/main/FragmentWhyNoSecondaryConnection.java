/*
 * A static screen that inflates fragment_why_no_secondary_connection; both the left toolbar option
 * and the back press slide backward through NavigationController.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.screen.BaseScreen;

import com.miraro.connected.R;

class FragmentWhyNoSecondaryConnection extends BaseLifecycleFragment
{
    public static BaseScreen newInstance()
    {
        return new FragmentWhyNoSecondaryConnection();
    }

    /* BaseLifecycleFragment */

    @Override
    public void onLeftOptionClicked()
    {
        // Sends the left option through the same back path, so both actions behave the same.
        onBackPressed();
    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().slideBackward();
        // Returning true marks the back press as consumed.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_why_no_secondary_connection, null);
        return rootView;
    }
}
