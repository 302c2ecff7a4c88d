/*
 * Offers cloud providers for photo sync while a cropped photo waits to be delivered. The crop
 * listener and bitmap are stored by newInstance, and choosing a provider starts a login. The photo
 * reaches the listener through finishWithPhoto, either when a login-state event arrives or when
 * the user skips sync. During hub setup the toolbar title is blanked and its background made
 * transparent.
 */
package com.miraro.connected.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.colors.CloudProvider;
import app.eventbus.Event2;
import app.events.AppEvent;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.utilities.AppUtils;

public class FragmentPhotoSyncSelect extends BaseLifecycleFragment
{
    /**
     * Set only through newInstance. With a null listener, finishWithPhoto pops the screens but
     * calls nothing.
     */
    private FragmentCropPhoto.CropListener cropCallback;
    private Bitmap photo;

    private void hideToolbarTitle()
    {
        // Applies only during hub setup; otherwise the toolbar keeps its layout title and
        // background.
        if (SetupFlow.needsHubSetup())
        {
            Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
            toolbar.setTitleTextView("");
            toolbar.setBackgroundColor(AppUtils.getAppColor(R.color.transparent));
        }
    }

    private void onGoogleDriveClicked(View button)
    {
        // Each provider shows the dim before login starts. The photo is handed over
        // only when accept() receives PHOTO_SYNC_LOGGED_IN_OR_OUT.
        NavigationController.getInstance().showDim();
        PhotoSyncManager.getInstance().startLogin(CloudProvider.GoogleDrive);
    }

    private void onDropboxClicked(View button)
    {
        NavigationController.getInstance().showDim();
        PhotoSyncManager.getInstance().startLogin(CloudProvider.Dropbox);
    }

    private void onOneDriveClicked(View button)
    {
        NavigationController.getInstance().showDim();
        PhotoSyncManager.getInstance().startLogin(CloudProvider.OneDrive);
    }

    private void onBoxClicked(View button)
    {
        NavigationController.getInstance().showDim();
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

    private void onSkipSyncClicked(PhotoSyncManager syncManager, View button)
    {
        // Dismisses the reminder first, then delivers the photo as if a login had completed.
        syncManager.dismissReminder();
        finishWithPhoto();
    }

    private void bindSkipButton()
    {
        TextView skipSyncButton = rootView.findViewById(R.id.dontWantToSyncPhotosTextView);

        PhotoSyncManager syncManager = PhotoSyncManager.getInstance();
        // The skip option is gone once the user chose not to be reminded. The listener captures
        // syncManager.
        skipSyncButton.setVisibility(syncManager.isDontRemindMe() ? View.GONE : View.VISIBLE);
        skipSyncButton.setOnClickListener((view) -> onSkipSyncClicked(syncManager, view));
    }

    private void finishWithPhoto()
    {

        // Two overlap screens are popped first, then the listener gets the photo; with no
        // listener, only the pops happen.
        NavigationController.getInstance().popOverlapCount(2);

        if (cropCallback != null)
        {
            cropCallback.onUsePhoto(photo);
        }
    }

    /**
     * The listener and bitmap references are stored as given, so this same bitmap object is later
     * passed to onUsePhoto.
     */
    public static BaseScreen newInstance(FragmentCropPhoto.CropListener cropListener, Bitmap photoToCrop)
    {
        FragmentPhotoSyncSelect fragment = new FragmentPhotoSyncSelect();
        fragment.cropCallback = cropListener;
        fragment.photo = photoToCrop;
        return fragment;
    }

    @Override
    public boolean accept(Event2 event)
    {
        if (isDetached())
        {
            // A detached fragment ignores events, and every path returns false.
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case PHOTO_SYNC_LOGGED_IN_OR_OUT:
                    // Any login state change finishes with the photo, the same way the skip button
                    // does.
                    finishWithPhoto();
                    break;

                case PHOTO_SYNC_CANCELED_LOGIN:
                    // A canceled login hides the dim and does not hand over the
                    // photo.
                    NavigationController.getInstance().hideDim();
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back pops only this one overlap and delivers no photo, unlike finishWithPhoto, which
        // pops two.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_photo_sync_select, null);

        hideToolbarTitle();
        bindGoogleDriveButton();
        bindDropboxButton();
        bindOneDriveButton();
        bindBoxButton();
        bindSkipButton();
        return rootView;
    }

}
