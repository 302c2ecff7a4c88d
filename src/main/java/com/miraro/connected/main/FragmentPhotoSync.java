package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.screen.BaseScreen;
import app.dialog.TwoButtonDialog;
import app.colors.CloudProvider;
import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.sync.PhotoSyncManager;

/**
 * Chooses a cloud provider for photo sync. Every choice shows the dim before login
 * starts, and driveLoginFailed decides where onResume and the login events navigate afterwards.
 */
public class FragmentPhotoSync extends BaseLifecycleFragment
{
    // Flag to see if the google drive login failed, so we can change the behavior slightly when the user leaves the login screen
    private boolean driveLoginFailed = false;

    private void onGoogleDriveClicked(View button)
    {
        NavigationController.getInstance().showDim();
        // Treated as failed until the Google login reports success
        driveLoginFailed = true;
        PhotoSyncManager.getInstance().startLogin(CloudProvider.GoogleDrive);
    }

    private void onDropboxClicked(View button)
    {
        NavigationController.getInstance().showDim();
        // Non-Google providers clear the flag, so the next resume shows the dim.
        driveLoginFailed = false;
        PhotoSyncManager.getInstance().startLogin(CloudProvider.Dropbox);
    }

    private void onOneDriveClicked(View button)
    {
        NavigationController.getInstance().showDim();
        driveLoginFailed = false;
        PhotoSyncManager.getInstance().startLogin(CloudProvider.OneDrive);
    }

    private void onBoxClicked(View button)
    {
        NavigationController.getInstance().showDim();
        driveLoginFailed = false;
        PhotoSyncManager.getInstance().startLogin(CloudProvider.Box);
    }

    private void bindGoogleDriveButton()
    {
        LinearLayout linearLayout = rootView.findViewById(R.id.googleDriveLinearLayout);
        linearLayout.setOnClickListener(this::onGoogleDriveClicked);
    }

    private void bindDropboxButton()
    {
        LinearLayout linearLayout = rootView.findViewById(R.id.dropboxLinearLayout);
        linearLayout.setOnClickListener(this::onDropboxClicked);
    }

    private void bindOneDriveButton()
    {
        LinearLayout linearLayout = rootView.findViewById(R.id.oneDriveLinearLayout);
        linearLayout.setOnClickListener(this::onOneDriveClicked);
    }

    private void bindBoxButton()
    {
        LinearLayout linearLayout = rootView.findViewById(R.id.boxLinearLayout);
        linearLayout.setOnClickListener(this::onBoxClicked);
    }

    public static BaseScreen newInstance()
    {
        return new FragmentPhotoSync();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After a failed login, hide the dim rather than showing it
        if (driveLoginFailed)
        {
            NavigationController.getInstance().hideDim();
        }
        else
        {
            NavigationController.getInstance().showDim();
        }
    }

    @Override
    public boolean accept(Event2 event)
    {
        // Events are ignored once detached. Every path in this method returns false.
        if (isDetached())
        {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                // Google success shows the dim and clears the flag.
                case PHOTO_SYNC_GOOGLE_LOGIN_SUCCESS:
                    NavigationController.getInstance().showDim();
                    driveLoginFailed = false;
                    break;

                // Google failure hides the dim and keeps the flag set, so the next
                // resume does the same.
                case PHOTO_SYNC_GOOGLE_LOGIN_FAILED:
                    NavigationController.getInstance().hideDim();
                    driveLoginFailed = true;
                    break;

                // Any login or logout closes this overlay and clears the flag.
                case PHOTO_SYNC_LOGGED_IN_OR_OUT:
                    NavigationController.getInstance().popOverlapFragment();
                    driveLoginFailed = false;
                    break;

                // A canceled login is handled like a failed one and also shows the login-failed
                // dialog.
                case PHOTO_SYNC_CANCELED_LOGIN:
                    NavigationController.getInstance().hideDim();
                    driveLoginFailed = true;
                    TwoButtonDialog loginFailedDialog = new TwoButtonDialog(getContext(), getString(R.string.login_failed), getString(R.string.google_drive_login_failed), null, null);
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
        rootView = inflater.inflate(R.layout.fragment_photo_sync, null);

        bindGoogleDriveButton();
        bindDropboxButton();
        bindOneDriveButton();
        bindBoxButton();
        return rootView;
    }

}
