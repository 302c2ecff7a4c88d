package com.cyritro.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image view that the user pans with one finger and zooms with two. Views laid over it can be
 * registered as capture regions; getCapturedBitmaps cuts the part of the image under each of them.
 * The image always covers the overlay view (or the whole view when there is none).
 */
public class PanZoomImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix imageMatrix = new Matrix();
    private final Map<String, View> captureRegions = new LinkedHashMap<>();
    private final ScaleGestureDetector scaleDetector;
    private View overlayView;
    private float lastX;
    private float lastY;

    public PanZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = Math.max(minScale() / scale, Math.min(MAX_ZOOM * minScale() / scale, detector.getScaleFactor()));
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetMatrix();
    }

    /**
     * Registers a view whose area is cut out of the image by getCapturedBitmaps, under name.
     */
    public void addCaptureRegion(String name, View region) {
        captureRegions.put(name, region);
    }

    /**
     * The view laid over the image; panning and zooming keep it covered by the image.
     */
    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
        resetMatrix();
    }

    /**
     * The image under each capture region at the bitmap's own resolution, keyed by region name.
     * Regions that are not laid out yet, or lie outside the image, are left out.
     */
    public Map<String, Bitmap> getCapturedBitmaps() {
        Map<String, Bitmap> captured = new LinkedHashMap<>();
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return captured;
        }
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        for (Map.Entry<String, View> entry : captureRegions.entrySet()) {
            RectF area = boundsInThisView(entry.getValue());
            if (area == null) {
                continue;
            }
            inverse.mapRect(area);
            int left = Math.max(0, Math.round(area.left));
            int top = Math.max(0, Math.round(area.top));
            int right = Math.min(bitmap.getWidth(), Math.round(area.right));
            int bottom = Math.min(bitmap.getHeight(), Math.round(area.bottom));
            if (right > left && bottom > top) {
                captured.put(entry.getKey(), Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top));
            }
        }
        return captured;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a one-finger drag pans; two fingers zoom.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that the overlay, laid out in the same pass, has its bounds by then.
        post(this::resetMatrix);
    }

    /**
     * Scales the image to cover the target area at the smallest scale and centres it on that area.
     */
    private void resetMatrix() {
        Bitmap bitmap = getBitmap();
        RectF target = targetArea();
        if (bitmap == null || target == null) {
            return;
        }
        float scale = minScale();
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(target.centerX() - bitmap.getWidth() * scale / 2f, target.centerY() - bitmap.getHeight() * scale / 2f);
        applyMatrix();
    }

    private void applyMatrix() {
        Bitmap bitmap = getBitmap();
        RectF target = targetArea();
        if (bitmap != null && target != null) {
            float scale = getScale();
            if (scale < minScale()) {
                float factor = minScale() / scale;
                imageMatrix.postScale(factor, factor, target.centerX(), target.centerY());
            }
            // Shift back any edge that has moved inside the target area.
            RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageMatrix.mapRect(image);
            float dx = image.left > target.left ? target.left - image.left : (image.right < target.right ? target.right - image.right : 0);
            float dy = image.top > target.top ? target.top - image.top : (image.bottom < target.bottom ? target.bottom - image.bottom : 0);
            imageMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(imageMatrix);
    }

    private float minScale() {
        Bitmap bitmap = getBitmap();
        RectF target = targetArea();
        if (bitmap == null || target == null) {
            return 1f;
        }
        return Math.max(target.width() / bitmap.getWidth(), target.height() / bitmap.getHeight());
    }

    private float getScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * The overlay's bounds, or this view's own when there is no laid-out overlay; null before
     * layout.
     */
    private RectF targetArea() {
        RectF overlay = overlayView != null ? boundsInThisView(overlayView) : null;
        if (overlay != null) {
            return overlay;
        }
        return getWidth() > 0 && getHeight() > 0 ? new RectF(0, 0, getWidth(), getHeight()) : null;
    }

    private RectF boundsInThisView(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        view.getLocationInWindow(other);
        float left = other[0] - own[0];
        float top = other[1] - own[1];
        return new RectF(left, top, left + view.getWidth(), top + view.getHeight());
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
