/*
 * Setup screen where the user picks either the product's current rectangle image or a cropped
 * custom photo, and each pick drives a PhotoSelectStep. createView inflates the layout, sets the
 * title, and wires taps on the default image and on the custom-photo area. Either choice shows the
 * navigation dim, enters the matching action on the step, and enters Forward half a second later.
 * The toolbar's right option and the back key pass Forward and Back straight to the same step, so
 * the fragment keeps no state beyond the step and its views.
 */
package com.miraro.connected.setup;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.dialog.PhotoSelectDialog;

import com.cyritro.ui.view.RoundedImageView2;
import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.utilities.AppUtils;

class FragmentSelectPhoto extends FragmentSetup<PhotoSelectStep> {

    /**
     * The tapped view is ignored; the step learns of the choice only through the crop listener
     * given to the dialog.
     */
    private void launchCropPhoto(View target) {
        new PhotoSelectDialog(getHostContext(), new FragmentCropPhoto.CropListener() {

            // Called from the Handler post in onUsePhoto rather than directly, so Forward follows
            // SetCustomPhoto.
            private void advanceAfterDelay() {
                viewModel.enter(PhotoSelectStep.PhotoSelectAction.Forward);
            }

            @Override
            public void onUsePhoto(Bitmap croppedPhoto) {
                NavigationController.getInstance().showDim();
                viewModel.enterWith(PhotoSelectStep.PhotoSelectAction.SetCustomPhoto, croppedPhoto);
                Handler handler = new Handler();
                // Forward is posted 500 ms later, so the dim is shown and SetCustomPhoto is
                // entered before the step advances. The no-argument Handler uses the
                // looper of the calling thread.
                handler.postDelayed(this::advanceAfterDelay, 500);
            }

            // Retaking enters no action and shows no dim, so the step stays where it was.
            @Override
            public void onRetake() {}
        });
    }

    /**
     * Target of the delayed post in useDefaultPhoto.
     */
    private void goForward() {
        viewModel.enter(PhotoSelectStep.PhotoSelectAction.Forward);
    }

    /**
     * Runs the same dim, action and delayed Forward sequence as a custom photo, but enters
     * UseDefault and passes no bitmap.
     */
    private void useDefaultPhoto(View target) {
        NavigationController.getInstance().showDim();
        viewModel.enter(PhotoSelectStep.PhotoSelectAction.UseDefault);
        Handler handler = new Handler();
        handler.postDelayed(this::goForward, 500);
    }

    private void setupCustomPhotoClick() {
        View customPhotoView = rootView.findViewById(R.id.customPhotoRelativeLayout);
        customPhotoView.setOnClickListener(this::launchCropPhoto);
    }

    private void setupDefaultPhoto() {
        RoundedImageView2 defaultPhotoImageView = rootView.findViewById(R.id.defaultPhotoImageView);
        // Shows the bitmap the product's LiveData holds when the view is built; later changes to
        // that LiveData are not observed here.
        defaultPhotoImageView.setImageBitmap(viewModel.getProduct().getRectangleImageLiveData().getValue());
        defaultPhotoImageView.setOnClickListener(this::useDefaultPhoto);
    }

    /**
     * The title is formatted with the product's custom name as it stands when the view is built.
     */
    private void setupTitle() {
        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(AppUtils.getFormattedString(R.string.which_photo_do_you_want,
                viewModel.getProduct().getCustomNameLiveData().getValue()));
    }

    /**
     * The step must be set here before createView runs, because every setup method reads
     * viewModel.
     */
    public static BaseScreen newInstance(PhotoSelectStep step) {
        FragmentSelectPhoto instance = new FragmentSelectPhoto();
        instance.viewModel = step;
        return instance;
    }

    /**
     * Advances without entering UseDefault or SetCustomPhoto, so the step receives Forward with no
     * photo choice made on this screen.
     */
    @Override
    public void onRightOptionClicked() {
        viewModel.enter(PhotoSelectStep.PhotoSelectAction.Forward);
    }

    /**
     * Returning true marks the back press as handled once the step has received Back.
     */
    @Override
    public boolean onBackPressed() {
        viewModel.enter(PhotoSelectStep.PhotoSelectAction.Back);
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_photo, null);
        setupTitle();
        setupDefaultPhoto();
        setupCustomPhotoClick();
        return rootView;
    }
}
