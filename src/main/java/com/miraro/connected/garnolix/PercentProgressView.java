/*
 * Draws a circular progress ring around an image: a thin full-circle track and a thicker arc whose
 * sweep follows a ratio from 0 to 1. Styled attributes give the colors and the starting ratio.
 * onSizeChanged records the size that onDraw uses, and setProgressRatio stores the ratio, updates
 * the accessibility description and requests a redraw.
 */
package com.miraro.connected.garnolix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.ui.attrs.StyleableIds;

import com.cyritro.ui.focusable.FocusableImageView;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.text.DecimalFormat;

/**
 * Displays an icon, and an outer colored frame that indicates the percent complete in a circular
 * fashion.
 */
public class PercentProgressView extends FocusableImageView {
    private Paint trackPaint;
    private Paint progressPaint;
    /**
     * Stored as a ratio, not a percent; onDraw multiplies it by 360 to get degrees.
     */
    private float progress;
    private float progressStrokeWidth;
    private float backgroundStrokeWidth;

    private int width;
    private int height;
    private int center;
    private RectF arcBounds = new RectF();

    public PercentProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(attrs);
    }

    public PercentProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void parseAttributes(final AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.PERCENT_PROGRESS_VIEW);
        // Index 2 of the styleable array is the starting ratio, index 3 the track color and index
        // 1 the progress color; the defaults are 0, dark gray and purple.
        progress = a.getFloat(2, 0.0f);
        // The track stroke is 2 dp and the progress stroke 4.5 dp; both must be set before the
        // paint factories below read them.
        backgroundStrokeWidth = AppUtils.dpToPixels(getContext(), 2);
        progressStrokeWidth = AppUtils.dpToPixelsFloat(getContext(), 4.5f);
        int trackColor = a.getColor(3, AppUtils.getColor(getContext(), R.color.dark_gray));
        int progressColor = a.getColor(1, AppUtils.getColor(getContext(), R.color.purple));
        // Set up paints
        trackPaint = createTrackPaint(trackColor);
        progressPaint = createProgressPaint(progressColor);
        try {
            // A RuntimeException from recycle is ignored, so construction finishes with both
            // paints already built.
            a.recycle();
        } catch (RuntimeException ex) {}
    }

    /**
     * Create the progress bar paint. This is the part that is based on percentage.
     */
    private Paint createProgressPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(progressStrokeWidth);
        p.setColor(color);
        return p;
    }

    /**
     * Create the track paint. This is the background, no percentage stuff.
     */
    private Paint createTrackPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(backgroundStrokeWidth);
        return p;
    }

    @Override
    public void onDraw(Canvas canvas){

        // The bounds are inset by half the thicker stroke so the arc stays inside the view; a 100
        // px view with a 9 px stroke gives bounds from 4.5 to 95.5.
        float offset = progressStrokeWidth / 2;
        arcBounds.set(0 + offset, 0 + offset, width - offset, height - offset);
        float size = arcBounds.width();

        // The track circle uses center for both x and y, with a radius of half the inset width.
        canvas.drawCircle(center, center, size/2, trackPaint);

        // The arc starts at 270 degrees, the top, and sweeps clockwise; a ratio of 0.25 gives 90
        // degrees, a quarter ring.
        float end = progress * 360;
        canvas.drawArc(arcBounds, 270, end, false, progressPaint);

        // The superclass draws the image afterwards, so the icon sits on top of the ring.
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad center reads the description aloud and consumes the key; every other key returns
        // false without reaching the superclass.
        if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
            announceForAccessibility(getContentDescription());
            return true;
        }
        return false;
    }

    // Override to get the extra layout info.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        // center comes only from the width and is used for both axes in onDraw.
        this.center = w/2;
    }

    /**
     * Sets the progress as a ratio from 0 to 1.
     */
    public void setProgressRatio(float progress) {
        this.progress = progress;
        DecimalFormat df = new DecimalFormat("0.#"); // We'll trim off the trailing ".0" to increase readability
        // Exactly 0 uses a separate description. Otherwise the ratio times 100 is shown with at
        // most one decimal, so 0.256 gives "25.6%" and 0.5 gives "50%".
        if( progress == 0.0f ) {
            setContentDescription(AppUtils.getAppString(R.string.update_firmware)); // At 0%, use the update firmware description
        } else {
            setContentDescription(AppUtils.getContextString(getContext(), R.string.firmware_progress) + ": " + df.format( progress * 100 ) + "%" );
        }
        // Requests a redraw so the new sweep appears.
        invalidate();
    }
}
