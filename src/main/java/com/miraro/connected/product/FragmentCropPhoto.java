/*
 * Shows a photo in a pan-and-zoom view with an overlay that marks the crop area, and hands the
 * cropped result to a CropListener. setBitmap and setRetake may be called before or after the view
 * exists: each stores its value, applies it if the view is there, and onCreateView replays both.
 * "Use photo" takes the bitmap captured for the Outer region and either passes it to a photo-sync
 * sign-in screen or closes the overlay and delivers it directly.
 */
package com.miraro.connected.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;

import com.cyritro.ui.view.PanZoomImageView;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentPhotoSyncSelect;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.sync.PhotoSyncManager;

public class FragmentCropPhoto extends BaseLifecycleFragment {

    /**
     * Region names are the string keys used both when registering capture views and when reading
     * captured bitmaps; only Outer is registered.
     */
    enum CropRegion {
        Inner,
        Outer
    }

    public interface CropListener {
        void onRetake();
        void onUsePhoto(Bitmap bitmap);
    }

    private TextView retakeButton;
    private TextView usePhotoButton;
    private PanZoomImageView cropView;
    private View outerCaptureView;
    private Bitmap bitmap;
    /**
     * Only newInstance sets this, and it may be null, so each direct call through it is guarded.
     */
    private CropListener listener;

    // Shows "retake" instead of "cancel" on the retake button.
    private boolean retake = false;

    private void onCancelClicked(View view) {
        // Close this fragment
        NavigationController.getInstance().popOverlapFragment();

        // The overlay is closed before the listener hears about the retake.
        if(listener != null) {
            listener.onRetake();
        }
    }

    private void onUsePhotoClicked(View view) {
        Bitmap photoBitmap = cropView.getCapturedBitmaps().get(CropRegion.Outer.name());
        // When sign-in is needed, the crop screen stays open and the bitmap and listener are
        // handed to the sync screen instead.
        if (PhotoSyncManager.getInstance().shouldPromptLogin()) {
            NavigationController.getInstance().showFragmentOverlap(FragmentPhotoSyncSelect.newInstance(listener, photoBitmap));
        } else {
            NavigationController.getInstance().popOverlapFragment();
            if (listener != null) {
                listener.onUsePhoto(photoBitmap);
            }
        }
    }

    public static FragmentCropPhoto newInstance(CropListener listener) {
        FragmentCropPhoto fragmentCropPhoto = new FragmentCropPhoto();
        fragmentCropPhoto.listener = listener;
        return fragmentCropPhoto;
    }

    public void setRetake(boolean retake) {
        this.retake = retake;

        if(retakeButton != null) {
            retakeButton.setText(retake ? R.string.crop_photo_retake : R.string.cancel);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if(cropView != null) {
            cropView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies the slide animation whatever the request or result code.
        Activity activity = (Activity) ActivityMain.getCurrentContext();
        activity.overridePendingTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_crop_photo, null);

        cropView = rootView.findViewById(R.id.touchImageView);
        AnalyticsLogger.trackViewShown(cropView);

        if(bitmap != null) {
            cropView.setImageBitmap(bitmap);
        }

        retakeButton = rootView.findViewById(R.id.retakeButton);
        // Replays a value set before inflation; with the default false, the button reads Cancel.
        setRetake(retake);

        usePhotoButton = rootView.findViewById(R.id.usePhotoButton);

        outerCaptureView = rootView.findViewById(R.id.outerCaptureRegionView);

        // Registers the overlay view under the Outer key, which onUsePhotoClicked reads back.
        cropView.addCaptureRegion(CropRegion.Outer.name(), outerCaptureView);
        cropView.setOverlayView(outerCaptureView);

        retakeButton.setOnClickListener(this::onCancelClicked);
        usePhotoButton.setOnClickListener(this::onUsePhotoClicked);

        return rootView;

    }

}
