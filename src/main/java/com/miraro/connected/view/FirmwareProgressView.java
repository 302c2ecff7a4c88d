package com.miraro.connected.view;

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
 * A custom view used to show the firmware update progress.
 */
public class FirmwareProgressView extends FocusableImageView {

    //The paint used to draw the filled progress arc.
    private Paint progressPaint;
    //The paint used to draw the outline ring.
    private Paint ringPaint;

    private RectF arcBounds = new RectF();

    //Part of stroke width goes over edge of view, this is padding so the arc and ring are contained vertically and horizontally.
    private float viewEdgePadding;
    //The ratio which represents progress, between 0 and 1.
    private float progressRatio;
    //The radius of the ring.
    private float radius;
    //The ring stroke width.
    private float strokeWidth;
    //The center of the ring.
    private int center;
    //The view dimensions.
    private int viewWidth;
    private int viewHeight;
    //Determine if to show the ring or not.
    private boolean showCircle;
    //The default color for the ring.
    private int defaultColor;

    public FirmwareProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirmwareProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
    }

    /**
     * Reads the strokeWidth field, so it must run after strokeWidth is read from the attributes.
     */
    private Paint createStrokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    private Paint createFillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.firmwareProgressView);

        progressRatio = a.getFloat(3, 0);

        strokeWidth = a.getDimension(1, AppUtils.dpToPixels(getContext(), 3));
        viewEdgePadding = a.getDimension(0, AppUtils.dpToPixelsFloat(getContext(), 4.5f));

        showCircle = a.getBoolean(4, true);

        // The ring always uses this color. Attribute 2 only colors the progress fill.
        defaultColor = AppUtils.getColor(getContext(), R.color.purple);

        progressPaint = createFillPaint(a.getColor(2, AppUtils.getColor(getContext(), R.color.purple)));
        ringPaint = createStrokePaint(defaultColor);

        // Any RuntimeException from recycle is swallowed, so construction still finishes.
        try {
            a.recycle();
        } catch(RuntimeException e) {
            //Failures while recycling are ignored.
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (showCircle) {
            //Draw the ring.
            canvas.drawCircle(center, center, radius, ringPaint);
        }

        //Draw the arc fill.
        arcBounds.setEmpty();
        //First part of ring goes over edge of view, so draw circle a few pixels away from edge.
        float edgeOffset = showCircle ? strokeWidth + viewEdgePadding : 0;
        arcBounds.set(0 + edgeOffset, 0 + edgeOffset, viewWidth - edgeOffset, viewHeight - edgeOffset);
        // The wedge shows the remaining part. Ratio 0 gives -360, a full disc. Ratio 0.25 gives
        // -270. Ratio 1 gives 0, so nothing is drawn.
        float sweepAngle = -360 * (1 - progressRatio); //We enter negative so arc goes counter clockwise.
        canvas.drawArc(arcBounds, 270, sweepAngle, true, progressPaint); //Start angle is 270 so arc always starts at top of circle.

        // Drawn after the arc so the image lies on top of it.
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Lets D-pad users hear the progress. Other keys return false without reaching the
            // base class.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                //Announce content description
                announceForAccessibility(getContentDescription());
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        center = w/2;
        // Half the stroke is subtracted so the stroke's outer edge meets the view edge. center
        // uses the width for both axes, so the view is assumed square.
        radius = w/2f - strokeWidth/2;
    }

    /**
     * Sets the progress of the view. Progress is a float between 0 and 1, inclusive.
     * @param progressRatio The progress of the view.
     */
    public void setProgressRatio(float progressRatio) {
        // Stored as given, with no clamping.
        this.progressRatio = progressRatio;

        DecimalFormat progressFormat = new DecimalFormat("0.#");

        // Exactly 0 shows the update prompt. Otherwise, for example, 0.453 reads as "45.3%".
        if (progressRatio == 0) {
            setContentDescription(AppUtils.getAppString(R.string.update_firmware));
        } else {
            setContentDescription(AppUtils.getContextString(getContext(), R.string.firmware_progress) + ": " + progressFormat.format(progressRatio*100) + "%");
        }

        invalidate();
    }
}
