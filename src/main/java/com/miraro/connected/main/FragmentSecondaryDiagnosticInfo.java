/*
 * Shows diagnostic details for one secondary device by adding a status view for it to a container
 * in its layout. Back pops the overlay.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.product.SecondaryStatusView;

class FragmentSecondaryDiagnosticInfo extends BaseLifecycleFragment
{
    private SecondaryStatusFeature.SecondaryStatus device;


    private void addDiagnosticView()
    {
        LinearLayout llSecondary = rootView.findViewById(R.id.secondaryLinearLayout);
        // A new status view is built on each createView from the device set by newInstance.
        SecondaryStatusView view = new SecondaryStatusView(getContext(), device);

        llSecondary.addView(view);
    }


    public static BaseScreen newInstance(SecondaryStatusFeature.SecondaryStatus device)
    {
        FragmentSecondaryDiagnosticInfo     screen = new FragmentSecondaryDiagnosticInfo();
        screen.device = device;
        return screen;
    }


    @Override
    public boolean onBackPressed()
    {
        // Returns true after popping, so the default back handling does not run as well.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_secondary_diagnostic_info, null);
        addDiagnosticView();
        return rootView;
    }
}
