/*
 * Draws the six temperature labels of the graph's vertical axis, evenly spaced from the bottom of
 * the view to the top. setTemperatures fills them from the shared min, max and step and redraws;
 * until then, the placeholder values are shown. Width is fixed at 30dp, and onSizeChanged keeps
 * the height used for spacing.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.text.DecimalFormat;

public class ViewVerticalAxis extends View {

    /**
     * Listed bottom to top, with exactly six entries, which drawLabels relies on to pick out the
     * first and last labels.
     */
    private final float[] temperatures;
    private final Paint labelPaint;
    private int height;

    public ViewVerticalAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        temperatures = new float[]{ 50,55,60,65,70,75 };
        labelPaint = createPaint(R.color.white, 12);
    }

    private Paint createPaint(int colorResId, int textSize) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), colorResId));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextSize(AppUtils.dpToPixels(getContext(), textSize));
        return paint;
    }

    private void drawLabels(Canvas canvas) {

        // At most one decimal place, so 20.333 shows as 20.3 and 20.0 as 20.
        DecimalFormat format = new DecimalFormat("#.#");

        // Five gaps separate six labels: a 500-pixel view puts the baselines at 500, 400, 300,
        // 200, 100 and 0 before padding.
        int offset = Math.round(((float) height) / 5);
        int y = height;

        for (int i = 0; i < temperatures.length; i++) {

            String temp = format.format(temperatures[i]) + "°";

            // Adjust positions to make it look nicer
            int verticalPadding = 0;
            // y is a text baseline: the bottom label is raised 2dp, the top one lowered 10dp and
            // the rest lowered 5dp.
            if (i == 0) {
                verticalPadding = -AppUtils.dpToPixels(getContext(), 2);
            }
            else if (i == temperatures.length - 1) {
                verticalPadding = AppUtils.dpToPixels(getContext(), 10);
            }
            else {
                verticalPadding = AppUtils.dpToPixels(getContext(), 5);
            }

            canvas.drawText(temp,0, y + verticalPadding, labelPaint);
            y -= offset;
        }
    }

    private void clipLabelArea(Canvas canvas) {

        // Clip with the current clip bounds grown by 10dp vertically
        Rect r = new Rect();
        canvas.getClipBounds(r);
        r.inset(0, -AppUtils.dpToPixels(getContext(), 10));
        canvas.clipRect(r, Region.Op.INTERSECT);
    }

    /**
     * Expects step to be a third of max minus min, as the graph computes it, so the six values
     * come out evenly spaced: min 18, max 24 and step 2 give 16, 18, 20, 22, 24, 26.
     */
    public void setTemperatures(float min, float max, float step) {

        temperatures[0] = min-step;
        temperatures[1] = min;
        temperatures[2] = min+step;
        temperatures[3] = max-step;
        temperatures[4] = max;
        temperatures[5] = max+step;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before drawing so the labels are drawn inside it.
        clipLabelArea(canvas);
        drawLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(AppUtils.dpToPixels(getContext(), 30), heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for the label spacing in drawLabels.
        height = h;
        invalidate();
    }
}
