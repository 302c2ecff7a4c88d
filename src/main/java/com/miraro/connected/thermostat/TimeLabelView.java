/*
 * Draws one day's row of time labels, one every two hours from midnight through the following
 * midnight, spread evenly over the view's width. The view measures itself at a fixed 1224dp by
 * 15dp. onSizeChanged records the real width, and onDraw lays the thirteen labels out across it in
 * the user's 12- or 24-hour form.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeLabelView extends View {

    private final Paint labelPaint;
    private final int labelY;
    private final int labelInset;
    private int width;

    public TimeLabelView(Context context) {
        super(context);

        labelPaint = createPaint(R.color.white, 12);
        // Text baseline, 12dp down from the top of the 15dp-tall view.
        labelY = AppUtils.dpToPixels(getContext(), 12);
        // Shifts every label right by 16dp, and each label is then centred on its own x, so the
        // first one is centred 16dp in.
        labelInset = AppUtils.dpToPixels(getContext(), 16);
    }

    private Paint createPaint(int colorResId, int textSize) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), colorResId));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextSize(AppUtils.dpToPixels(getContext(), textSize));
        return paint;
    }

    private void drawTimeLabels(Canvas canvas) {

        long x = 0;
        // Twelve two-hour gaps span the day, so at the measured 1224dp each gap is 102dp.
        long xIncrement = Math.round((double) width / 12);

        // Create midnight datetime object
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);


        SimpleDateFormat format = new SimpleDateFormat(AppUtils.is24HourFormat() ? "HH:mm" : "h:mm a");

        // Thirteen labels cover both ends of the day; the last two-hour step moves the calendar
        // into the next day, so the final label reads midnight again.
        for (int i = 0; i < 13; i++) {

            String text = format.format(calendar.getTime());
            long halfTextWidth = Math.round(labelPaint.measureText(text) / 2);

            canvas.drawText(text, -halfTextWidth + x + labelInset, labelY, labelPaint);

            x += xIncrement;
            calendar.add(Calendar.HOUR_OF_DAY, 2);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTimeLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = AppUtils.dpToPixels(getContext(), 1224);
        setMeasuredDimension(width, AppUtils.dpToPixels(getContext(), 15));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Spacing comes from the laid-out width rather than the measured constant.
        width = w;
        invalidate();
    }
}
