/*
 * Shows the photo-sync service logo, service name and user login, with a log-out button. Logging
 * out is confirmed in a TwoButtonDialog whose action calls PhotoSyncManager.logout(true). This
 * screen closes only when a PHOTO_SYNC_LOGGED_IN_OR_OUT event reaches accept, not from the log-out
 * action itself.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.analytics.AnalyticsLogger;
import app.dialog.TwoButtonDialog;
import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.sync.PhotoSyncManager;

public class FragmentPhotoSyncAccount extends BaseLifecycleFragment
{

    private void onLogOutClicked(View button)
    {
        TwoButtonDialog dialog = new TwoButtonDialog(getContext(), R.string.log_out, R.string.log_out_message, (view) -> {
            PhotoSyncManager.getInstance().logout(true);
        }, null);
    }

    private void bindLogOutButton()
    {
        TextView logOutButton = rootView.findViewById(R.id.logOutTextView);
        logOutButton.setOnClickListener(this::onLogOutClicked);
    }

    private void bindServiceIcon()
    {
        ImageView serviceIconImageView = rootView.findViewById(R.id.photoSyncServiceTypeImageView);
        // The logo and the content description both come from the current photo-sync service, so
        // screen readers announce the service name.
        serviceIconImageView.setImageResource(PhotoSyncManager.getInstance().getLogoResource());
        serviceIconImageView.setContentDescription(PhotoSyncManager.getInstance().getServiceName());
    }

    private void bindUserName()
    {
        TextView userNameTextView = rootView.findViewById(R.id.userNameTextView);
        // The view is reported to analytics before its text is filled in.
        AnalyticsLogger.trackViewShown(userNameTextView);
        userNameTextView.setText(PhotoSyncManager.getInstance().getUserLogin());
    }

    public static BaseScreen newInstance()
    {
        return new FragmentPhotoSyncAccount();
    }

    @Override
    public boolean accept(Event2 event)
    {
        // A detached fragment ignores events, and accept returns false on every path.
        if (isDetached())
        {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case PHOTO_SYNC_LOGGED_IN_OR_OUT:
                    // Pops this account screen after any login state change, whichever way it
                    // went.
                    NavigationController.getInstance().popOverlapFragment();
                    break;
            }
        }

        return false;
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
        rootView = inflater.inflate(R.layout.fragment_photo_sync_account, null);

        bindServiceIcon();
        bindUserName();
        bindLogOutButton();
        return rootView;
    }

}
