/*
 * Shows the signed-in cloud account name and a log-out button as an overlap screen. Tapping log
 * out builds a TwoButtonDialog whose action lambda signs out, updates the two sync managers and
 * closes the overlap. Back also closes the overlap. onCreateView must set rootView before the bind
 * methods run, since both look up their views in it.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.auth.CloudAuthManager;
import app.analytics.AnalyticsLogger;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;

class FragmentHomeSyncAccount extends BaseLifecycleFragment
{

    private void onLogOutClicked(View button)
    {
        TwoButtonDialog dialog = new TwoButtonDialog(getContext(), R.string.log_out, R.string.confirm_logout, (view) -> {
            // The lambda runs these steps in order: auth sign-out, SyncManager marked logged out,
            // photo sync logout with false, then the overlap is popped so the account screen does
            // not stay up for a signed-out user.
            CloudAuthManager.getInstance().signOut();
            SyncManager.getInstance().setLoggedIn(false);
            PhotoSyncManager.getInstance().logout(false);
            NavigationController.getInstance().popOverlapFragment();
        }, null);
    }

    private void bindLogOutButton()
    {
        TextView logOutButton = rootView.findViewById(R.id.logOutTextView);
        logOutButton.setOnClickListener(this::onLogOutClicked);
    }

    private void bindUserName()
    {
        TextView userName = rootView.findViewById(R.id.userNameTextView);
        AnalyticsLogger.trackViewShown(userName);
        userName.setText(CloudAuthManager.getInstance().getUserName());
    }

    public static BaseScreen newInstance()
    {
        return new FragmentHomeSyncAccount();
    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_home_sync_account, null);

        bindUserName();
        bindLogOutButton();
        return rootView;
    }

}
