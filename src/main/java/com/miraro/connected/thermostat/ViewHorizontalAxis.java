package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewHorizontalAxis extends View {

    private final Paint linePaint;
    private final int startInset;
    private final int lineY;
    private final int tickLength;
    private int width;


    public ViewHorizontalAxis(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint = createPaint(R.color.dark_gray, 2);
        // The 2dp stroke is centred on x, so starting at 1dp keeps the first tick's left half
        // inside the view.
        startInset = AppUtils.dpToPixels(getContext(), 1);
        lineY = AppUtils.dpToPixels(getContext(), 5);
        // Ticks run from the top down 10dp, crossing the axis line at 5dp.
        tickLength = AppUtils.dpToPixels(getContext(), 10);
    }

    private Paint createPaint(int colorResId, int lineWidth) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), colorResId));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtils.dpToPixels(getContext(), lineWidth));
        return paint;
    }

    private void drawAxisLine(Canvas canvas) {
        canvas.drawLine(0, lineY, width, lineY, linePaint);
    }

    private void drawTicks(Canvas canvas) {
        long x = startInset;
        // Each gap is rounded, and the thirteenth tick lands at startInset plus twelve rounded
        // gaps; for example, a width of 1000 gives gaps of 83 and a last tick at 997.
        long xIncrement = Math.round((double) width / 12);
        for (int i = 0; i < 13; i++) {
            canvas.drawLine(x, 0, x, tickLength, linePaint);
            x += xIncrement;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAxisLine(canvas);
        drawTicks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 1224dp wide, 102dp for each 2 hours.
        int width = AppUtils.dpToPixels(getContext(), 1224);
        setMeasuredDimension(width, AppUtils.dpToPixels(getContext(), 15));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tick spacing is derived from this width on the next draw.
        width = w;
        invalidate();
    }
}
