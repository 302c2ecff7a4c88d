/*
 * Shows that scheduling is restricted, with a message chosen by whether this is the initial
 * lockout. Done slides the screen down, and "get more info" opens a web page overlay. In the
 * initial case the back key is consumed without leaving the screen.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;

import com.miraro.connected.R;

public class FragmentScheduleLockout extends BaseLifecycleFragment {

    /**
     * Chooses the message text and whether the back key can dismiss the screen.
     */
    private boolean isInitial;


    private void setupDoneButton()
    {
        TextView tvDone = rootView.findViewById(R.id.doneTextView);
        tvDone.setOnClickListener(view -> NavigationController.getInstance().slideDown());
    }


    private void setupGetMoreInfoButton()
    {
        TextView tvGetMoreInfo = rootView.findViewById(R.id.getMoreInfoTextView);
        tvGetMoreInfo.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentScheduleLockoutGetMoreInfo.newInstance()));
    }


    private void setupMessage()
    {
        TextView tvMessage = rootView.findViewById(R.id.messageTextView);

        tvMessage.setText(isInitial ? R.string.initial_restricted_info : R.string.restricted_info);
    }


    public static BaseScreen newInstance(boolean isInitial)
    {
        FragmentScheduleLockout         screen = new FragmentScheduleLockout();
        screen.isInitial = isInitial;
        return screen;
    }


    @Override
    public boolean onBackPressed()
    {
        if(!isInitial)
        {
            NavigationController.getInstance().slideDown();
        }

        // Returns true in every case, so the back press never falls through to default handling,
        // even when nothing happens.
        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_lockout, null);
        setupMessage();
        setupDoneButton();
        setupGetMoreInfoButton();
        return rootView;
    }
}
