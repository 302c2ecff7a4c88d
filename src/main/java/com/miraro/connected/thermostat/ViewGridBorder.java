/*
 * Strokes a dark-gray outline along the four edges of its own bounds. onSizeChanged stores the new
 * size and invalidates, and onDraw draws the four lines from that stored size.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewGridBorder extends View {
    private int width;
    private int height;
    /**
     * Field initializers run after the View constructor, so getContext is available here; the
     * width of 4 is converted from dp to pixels.
     */
    private final Paint borderPaint = createBorderPaint(R.color.dark_gray, 4);

    public ViewGridBorder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private Paint createBorderPaint(final int color, final int strokeWidth) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtils.dpToPixels(getContext(), strokeWidth));

        return paint;
    }

    private void drawBorder(Canvas canvas) {
        // Strokes are centered on the edge coordinates, so about half of each line's width lies
        // outside the view bounds.
        canvas.drawLine(0, 0, width, 0, borderPaint);
        canvas.drawLine(width, 0, width, height, borderPaint);
        canvas.drawLine(width, height, 0, height, borderPaint);
        canvas.drawLine(0, 0, 0, height, borderPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBorder(canvas);
    }

    @Override
    protected void onSizeChanged(int widthCurrent, int heightCurrent, int widthOld, int heightOld) {
        super.onSizeChanged(widthCurrent, heightCurrent, widthOld, heightOld);

        width = widthCurrent;
        height = heightCurrent;

        invalidate();
    }
}
