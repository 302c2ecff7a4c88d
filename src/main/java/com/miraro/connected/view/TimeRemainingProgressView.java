/*
 * Draws a filled pie wedge behind the image for a progress ratio from 0 to 1, using a colour and
 * starting ratio read from XML. onSizeChanged stores the bounds that onDraw uses for the oval, and
 * setProgressRatio stores a new ratio and redraws.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.ui.attrs.StyleableIds;

import com.cyritro.ui.focusable.FocusableImageView;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class TimeRemainingProgressView extends FocusableImageView {
    
    private Paint paint;
    private float progressRatio;
    private int width;
    private int height;
    
    private RectF rect = new RectF();
    
    public TimeRemainingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }
    
    private Paint createPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        return p;
    }
    
    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.TimeRemainingProgressView);
            // Attribute index 1 is the ratio (default 0), and index 0 is the colour (default the
            // purple resource).
            progressRatio = a.getFloat(1, 0);
            paint = createPaint(a.getColor(0, AppUtils.getColor(getContext(), R.color.purple)));
            a.recycle();
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        rect.set(0, 0, width, height);
        float startAngle = 270;
        // The sweep is (ratio − 1) × 360, so the wedge shows the remaining part. Angles start at 3
        // o'clock and grow clockwise, so 270 is the top. For ratio 0.25 the sweep is −270°, drawn
        // counter-clockwise from the top; ratio 1 draws nothing and ratio 0 draws a full disc.
        float sweepAngle = progressRatio - 1;
        sweepAngle *= 360; //make negative, progress gets counter-clockwise
        canvas.drawArc(rect, startAngle, sweepAngle, true, paint);
        // The arc is drawn first so the image paints over it.
        super.onDraw(canvas);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The oval always fills the whole view.
        width = w;
        height = h;
    }
    
    public void setProgressRatio(float ratio) {
        progressRatio = ratio;
        invalidate();
    }
    
}
