package com.cyritro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * View class to generate a rounded image, by clipping its rectangle dimensions
 * and only showing the area within the view's rounded 'clipPath.'
 *
 * @see RoundedLinearLayout
 */
public class RoundedImageView2 extends AppCompatImageView {

    /**
     * Clips the image to a rounded rect whose corner radius is half the width.
     */
    private int width;
    private int height;
    private int radius;
    private Path clipPath;

    public RoundedImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }

    private void initPath() {
        clipPath = new Path();
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip must be set before super.onDraw so the image is drawn only inside the path.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // On a square view this makes a circle. For example, 120x120 gives radius 60.
        radius = w / 2;
        RectF rect = new RectF(0, 0, width, height); // bounding box of the clip
        // The path is rebuilt on every size change. Without the reset, shapes from older sizes
        // would add up.
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }
}
