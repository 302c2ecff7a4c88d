/*
 * Shows the optimize-your-bulb layout with a done button. Done and back take the same path: both
 * call slideDown on the navigation controller, and back reports the press as handled.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;

import com.miraro.connected.R;

class FragmentOptimizeYourBulb extends BaseLifecycleFragment
{

    private void onDoneClicked(View button)
    {
        // Routes through onBackPressed so any change to the closing behavior applies to both
        // exits.
        onBackPressed();
    }

    private void bindDoneButton()
    {
        TextView doneButton = rootView.findViewById(R.id.doneTextView);
        doneButton.setOnClickListener(this::onDoneClicked);
    }

    public static BaseScreen newInstance()
    {
        return new FragmentOptimizeYourBulb();
    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().slideDown();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_optimize_your_bulb, null);

        bindDoneButton();
        return rootView;
    }

}
