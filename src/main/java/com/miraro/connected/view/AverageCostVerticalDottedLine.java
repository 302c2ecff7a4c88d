/*
 * Draws a vertical dashed line at a percentage of the view width, with the avg string just to its
 * left and the average-cost text just to its right, both near the top. Attributes supply the
 * starting text, the position and both colors. The setters store new values and invalidate, so
 * onDraw recomputes everything from the size that onSizeChanged saved.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class AverageCostVerticalDottedLine extends View {

    /***
     * Static variables
     */
    private static final float PATTERN_LINE_LENGTH = 0.1f;
    /**
     * This is the gap between dots in dp. Together with the 0.1 dp dash length above, it sets the
     * dot spacing.
     */
    private static final int PATTERN_GAP_LENGTH_DP = 8;
    /**
     * With round caps, each near-zero-length dash renders as a dot about this many dp across.
     */
    private static final int DOTTED_LINE_STROKE_WIDTH_DP = 4;

    private String averageCost;

    /**
     * This is the percentage of the width at which the line is drawn.
     */
    private int dottedLinePosition;

    //Default text color of all text
    private Paint textPaint;

    //Paint used for dotted line on chart.
    private Paint linePaint;

    private Rect textBounds = new Rect();

    private Path linePath = new Path();

    //View dimensions
    private int width;
    private int height;

    public AverageCostVerticalDottedLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AverageCostVerticalDottedLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    private Paint createTextPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppUtils.dpToPixels(getContext(), 10));
        return paint;
    }

    private Paint createDashedPaint(int color) {
        float patternLengthPx = AppUtils.dpToPixelsFloat(getContext(), PATTERN_LINE_LENGTH);
        int dottedLineStrokeWidth = AppUtils.dpToPixels(getContext(), DOTTED_LINE_STROKE_WIDTH_DP);
        int patternGapLengthPx = AppUtils.dpToPixels(getContext(), PATTERN_GAP_LENGTH_DP);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dottedLineStrokeWidth);
        // Round caps extend each 0.1 dp dash by half the stroke width at both ends, so the dashes
        // appear as dots about 4 dp wide.
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The interval array alternates on and off lengths, and the phase of 1 shifts where the
        // pattern starts along the path.
        PathEffect effectDotted = new DashPathEffect(new float[] { patternLengthPx, patternGapLengthPx }, 1);
        paint.setPathEffect(effectDotted);

        return paint;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.averageCostVerticalDottedLine);

        // A missing attribute gives an empty string, so onDraw always has text to measure after
        // construction.
        averageCost = a.hasValue(0) ? a.getString(0) : "";

        // The position is stored as given, so values over 100 put the line past the right edge.
        dottedLinePosition = a.getInteger(2, 0);

        textPaint = createTextPaint(a.getColor(1, AppUtils.getColor(getContext(), R.color.dark_gray)));

        linePaint = createDashedPaint(a.getColor(3, AppUtils.getColor(getContext(), R.color.dark_gray)));

        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: a width of 1000 and position 35 give x 350. Position 0 draws at the left edge,
        // and only negative results skip drawing.
        int dottedLineX = Math.round(width * (dottedLinePosition/100f));
        if (dottedLineX < 0) {
            return;
        }

        String textString = AppUtils.getContextString(getContext(), R.string.avg);
        textBounds.setEmpty();
        textPaint.getTextBounds(textString, 0, textString.length(), textBounds);
        int textOffset = AppUtils.dpToPixels(getContext(), 7);
        int textY = AppUtils.dpToPixels(getContext(), 16);
        // The paint centers text on x, so subtracting half the text width and 7 dp leaves the
        // label's right edge about 7 dp left of the line.
        canvas.drawText(textString, dottedLineX - (textBounds.width() / 2) - textOffset, textY, textPaint);

        int costOffet = AppUtils.dpToPixels(getContext(), 5);
        textBounds.setEmpty();
        textPaint.getTextBounds(averageCost, 0, averageCost.length(), textBounds);
        // This mirrors the left label: the text's left edge sits 5 dp plus 4 px right of the line,
        // with the baseline 2 px lower.
        canvas.drawText(averageCost, dottedLineX + (textBounds.width() / 2) + costOffet + 4, textY + 2, textPaint);

        // The shared path is reset on each draw so that segments from earlier frames are dropped.
        linePath.reset();
        linePath.moveTo(dottedLineX, 0);
        linePath.lineTo(dottedLineX, height);
        canvas.drawPath(linePath, linePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onDraw gets its size only from these fields, which stay 0 until the first size change.
        this.width = w;
        this.height = h;
    }

    /**
     * Sets the average cost to be displayed.
     * @param averageCost The average cost to set.
     */
    public void setAverageCost(String averageCost) {
        this.averageCost = averageCost;
        invalidate();
    }

    /**
     * Sets the position of the dotted line. Range from 0 to 100.
     * @param dottedLinePosition The position of the dotted line on x-axis.
     */
    public void setDottedLinePosition(int dottedLinePosition) {
        // The value is stored without clamping, and onDraw skips only results below 0.
        this.dottedLinePosition = dottedLinePosition;
        invalidate();
    }
}
