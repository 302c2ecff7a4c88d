package com.miraro.connected.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.util.MathUtils;
import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

/**
 * Draws a rounded bar filled from the left edge to progress percent of the view width. The average
 * cost text sits inside the right end of the bar when it fits, and just past that end when it does
 * not.
 */
public class AverageCostProgressBar1 extends View {

    /* VIEW COMPONENTS */
    //Rectangle which represents the progress.
    private Paint progressPaint;
    //Paint for text when on top of progress rect.
    private Paint averageCostPaint1;
    //Paint for text when to the right of progress rect.
    private Paint averageCostPaint2;
    //Content string of text.
    private String averageCost;
    //Value of progress between 0 and 100
    private int progress;


    //View dimensions
    private int width;
    private int height;

    /**
     * Reused on every draw so onDraw does not allocate.
     */
    private RectF barRect = new RectF();
    private Rect textBounds = new Rect();

    public AverageCostProgressBar1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AverageCostProgressBar1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
    }

    private Paint createTextPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppUtils.dpToPixels(getContext(), 14));
        return paint;
    }

    private Paint createProgressPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    /**
     * Styled attribute indices: 0 is the text, 1 and 2 are the inside and outside text colors, 3
     * is the progress and 4 is the bar color. The array is recycled at the end, so every read must
     * come before recycle.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.averageCostProgressBar1);

        averageCost = a.getString(0);

        progress = a.getInteger(3, 0);
        // Clamped on read so an out-of-range XML value cannot stretch the bar past the view width.
        progress = MathUtils.clamp(progress, 0, 100);

        averageCostPaint1 = createTextPaint(a.getColor(1, AppUtils.getColor(getContext(), R.color.primary_background)));
        averageCostPaint2 = createTextPaint(a.getColor(2, AppUtils.getColor(getContext(), R.color.gray)));
        progressPaint = createProgressPaint(a.getColor(4, AppUtils.getColor(getContext(), R.color.purple)));

        a.recycle();
    }

    /**
     * Returns the average cost.
     * @return The average cost.
     */
    public String getAverageCost() {
        return averageCost;
    }

    /**
     * Returns the average cost paint used for when average cost text is on top of progress rectangle.
     * @return The average cost paint used for when average cost text is on top of progress rectangle.
     */
    public Paint getAverageCostPaint1() {
        return averageCostPaint1;
    }

    /**
     * Returns the average cost paint used for when average cost text is to the right of progress rectangle.
     * @return The average cost paint used for when average cost text is to the right of progress rectangle.
     */
    public Paint getAverageCostPaint2() {
        return averageCostPaint2;
    }

    /**
     * Returns the progress.
     * @return the progress.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the progress paint.
     * @return the progress paint.
     */
    public Paint getProgressPaint() {
        return progressPaint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: width 400 and progress 37 give a 148 px bar.
        int progressWidth = Math.round(width * (progress / 100f));
        barRect.set(0, 0, progressWidth, height);
        canvas.drawRoundRect(barRect, AppUtils.dpToPixels(getContext(), 5), AppUtils.dpToPixels(getContext(), 5), progressPaint);

        if (averageCost == null) {
            return;
        }
        textBounds.setEmpty();
        // The text is measured with the inside paint for both placements. Both default paints
        // share the 14dp size, so the widths agree unless a setter swaps in a different paint.
        averageCostPaint1.getTextBounds(averageCost, 0, averageCost.length(), textBounds);

        // At zero progress there is no bar to pad from, so the outside text starts right at the
        // left edge.
        int textOffet = progress == 0 ? 0 : AppUtils.dpToPixels(getContext(), 10);
        // The text goes inside only when its width plus padding on both sides fits within the bar.
        // The paints are CENTER aligned, so x is the text center, and height / 2 - centerY centers
        // the glyph bounds vertically.
        if (textBounds.width() + (textOffet * 2) > progressWidth) {
            canvas.drawText(averageCost, progressWidth + (textBounds.width() / 2) + textOffet, height / 2 - textBounds.centerY(), averageCostPaint2);
        } else {
            canvas.drawText(averageCost, progressWidth - (textBounds.width() / 2) - textOffet, height / 2 - textBounds.centerY(), averageCostPaint1);
        }
    }

    /**
     * width and height stay 0 until the first layout, so an earlier draw shows no bar.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
    }

    /**
     * Set's the avarage cost of the view.
     * @param averageCost The average cost to set.
     */
    public void setAverageCost(String averageCost) {
        this.averageCost = averageCost;
        invalidate();
    }

    /**
     * Sets the average cost pain for when displaying text on top of progress rect.
     * @param averageCostPaint The paint to be used.
     */
    public void setAverageCostPaint1(Paint averageCostPaint) {
        this.averageCostPaint1 = averageCostPaint;
        invalidate();
    }

    /**
     * Sets the average cost paint for when displaying text to right of progress rect.
     * @param averageCostPaint2 The paint to be used.
     */
    public void setAverageCostPaint2(Paint averageCostPaint2) {
        this.averageCostPaint2 = averageCostPaint2;
        invalidate();
    }

    /**
     * Sets the progress. All progress values are clamped between 0 and 100.
     * @param progress The new progress value.
     */
    public void setProgress(int progress) {
        this.progress =  MathUtils.clamp(progress, 0, 100);
        invalidate();
    }

    /**
     * Sets the paint used for the progress rectangle.
     * @param progressPaint The rectangle progress paint.
     */
    public void setProgressPaint(Paint progressPaint) {
        this.progressPaint = progressPaint;
    }
}
