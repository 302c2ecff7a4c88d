/*
 * Asks whether to load custom photos from the current cloud photo service, showing that service's
 * logo and name taken from PhotoSyncManager. Each of the two buttons sends its own action to the
 * CustomPhotosStep view model. Back presses are swallowed, so those buttons are the only way the
 * screen itself moves the flow on. Pausing shows the navigation dim and resuming hides it.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.colors.CloudProvider;

import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.utilities.AppUtils;

public class FragmentPhotoSyncLoadCustomPhotos extends FragmentSetup<CustomPhotosStep> {

    private void onDoNotLoadClicked(View v) {
        viewModel.enter(CustomPhotosStep.PhotoAction.DoNotLoadCustomPhotos);
    }

    private void onLoadClicked(View v) {
        viewModel.enter(CustomPhotosStep.PhotoAction.LoadCustomPhotos);
    }

    private void setupDoNotLoadButton() {
        final TextView doNotLoadCustomPhotosTextView = rootView.findViewById(R.id.doNotLoadCustomPhotosTextView);
        doNotLoadCustomPhotosTextView.setOnClickListener(this::onDoNotLoadClicked);
    }

    private void setupLoadButton() {
        final TextView loadCustomPhotosTextView = rootView.findViewById(R.id.loadCustomPhotosTextView);
        loadCustomPhotosTextView.setOnClickListener(this::onLoadClicked);
    }

    private void setMessage() {
        final TextView messageTextView = rootView.findViewById(R.id.messageTextView);
        final PhotoSyncManager photoSyncManager = PhotoSyncManager.getInstance();
        // The service name fills the placeholder of the load message; the same name becomes the
        // icon's content description for accessibility.
        final String message = AppUtils.getFormattedString(R.string.load_custom_photos_message, photoSyncManager.getServiceNameFor(cloudProvider));
        messageTextView.setText(message);
    }

    private void setServiceIcon() {
        final PhotoSyncManager photoSyncManager = PhotoSyncManager.getInstance();
        final ImageView serviceImageView = rootView.findViewById(R.id.photoSyncServiceTypeImageView);
        final int logoResId = photoSyncManager.getLogoResourceFor(cloudProvider);
        serviceImageView.setImageResource(logoResId);
        serviceImageView.setContentDescription(photoSyncManager.getServiceNameFor(cloudProvider));
    }

    /**
     * Read once when the fragment is constructed, before createContentView uses it, so every later
     * read in this screen sees that same provider.
     */
    private final CloudProvider cloudProvider = PhotoSyncManager.getInstance().getCloudProvider();


    public FragmentPhotoSyncLoadCustomPhotos(CustomPhotosStep viewModel) {
        super();
        // The view model is set in the constructor so the click handlers can reach it.
        this.viewModel = viewModel;
    }

    @Override
    public void onScreenPause() {
        super.onScreenPause();
        // Leaving this screen shows the dim.
        NavigationController.getInstance().showDim();
    }

    @Override
    public void onScreenResume() {
        super.onScreenResume();
        // Coming back to this screen hides the dim.
        NavigationController.getInstance().hideDim();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_sync_load_custom_photos, null);
        setServiceIcon();
        setMessage();
        setupLoadButton();
        setupDoNotLoadButton();
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true without any action: the back press is consumed and the flow stays on this
        // screen.
        return true;
    }

}
