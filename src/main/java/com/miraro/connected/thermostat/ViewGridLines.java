/*
 * Draws five evenly spaced horizontal dark-gray lines across its full width, one per fifth of its
 * height. onSizeChanged records the size and invalidates so onDraw repaints with it.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewGridLines extends View {
    private int width;
    private int height;
    /**
     * Built in a field initializer, which runs after the View constructor, so getContext is
     * already set.
     */
    private final Paint linePaint = createLinePaint(R.color.dark_gray, 1);

    public ViewGridLines(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private Paint createLinePaint(int color, int strokeWidth) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtils.dpToPixels(getContext(), strokeWidth));

        return paint;
    }

    private void drawGridLines(Canvas canvas) {
        // Row height is rounded to whole pixels. For a height of 500 the lines fall at 400, 300,
        // 200, 100 and 0, so the top edge gets a line and the bottom edge does not; heights not
        // divisible by 5 shift the last line a few pixels off 0.
        float rowHeight = Math.round(height / 5.0f);
        float yPos = height - rowHeight;

        for (int index = 0; index < 5; index++) {
            canvas.drawLine(0, yPos, width, yPos, linePaint);
            yPos -= rowHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGridLines(canvas);
    }

    @Override
    protected void onSizeChanged(int widthCurrent, int heightCurrent, int widthOld, int heightOld) {
        super.onSizeChanged(widthCurrent, heightCurrent, widthOld, heightOld);

        width = widthCurrent;
        height = heightCurrent;

        invalidate();
    }
}
