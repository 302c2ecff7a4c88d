/*
 * Draws labels and vertical markers over a wide schedule grid: the day name at both ends, solid
 * lines at the left edge and at width plus lineWidth, and a dotted now line with an optional
 * override badge beside it. Values come from two XML attributes at construction, then from
 * setDayOfWeek, setNowLinePosition and setOverride, each of which invalidates. onDraw measures all
 * text into one shared Rect and strokes every line through one shared Path, resetting them between
 * uses. The now label and badge appear only when the now label fits between the two day labels.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewGridNowLine extends View {
    /**
     * Stored with lineWidth already added, so an input of 0 lines up with the left edge line.
     */
    private long nowLinePosition;
    private Paint dayLabelPaint;
    private Paint overrideValuePaint;
    private Paint overrideLabelPaint;
    private Paint dashedLinePaint;
    private Paint nowLinePaint;
    private Paint overrideDotPaint;
    private Paint overrideBackgroundPaint;
    /**
     * Field initializers run after the View constructor and before readAttributes, so getContext
     * works here.
     */
    private String dayOfWeek = AppUtils.getContextString(getContext(), R.string.monday);
    private String overrideValue;
    private final String nowLabel = AppUtils.getContextString(getContext(), R.string.now);
    private int width;
    private int height;
    private boolean overrideShown = true;

    private final int lineWidth = AppUtils.dpToPixels(getContext(), 1);
    private final int dotRadius = AppUtils.dpToPixels(getContext(), 3);
    private final int cornerRadius = AppUtils.dpToPixels(getContext(), 5);

    private final int spacing = AppUtils.dpToPixels(getContext(), 10);
    private final int padding = AppUtils.dpToPixels(getContext(), 16);
    /**
     * Reused and reset on each use inside onDraw rather than allocated on every frame.
     */
    private Rect textBounds = new Rect();
    private Path path = new Path();
    private RectF overrideBounds = new RectF();

    public ViewGridNowLine(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ViewGridNowLine(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readAttributes(context, attributeSet);
    }

    private Paint createDashedPaint(int color) {
        float width = AppUtils.dpToPixelsFloat(getContext(), 0.1f);
        int height = AppUtils.dpToPixels(getContext(), 4);
        int space = AppUtils.dpToPixels(getContext(), 8);

        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(height);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Dashes of 0.1dp under a 4dp round-capped stroke render as round dots about 4dp across,
        // separated by the 8dp gap.
        paint.setPathEffect(new DashPathEffect(new float[]{width, space}, 1));

        return paint;
    }

    private Paint createFillPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), color));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        return paint;
    }

    private Paint createStrokePaint(int color, int strokeWidth) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtils.dpToPixels(getContext(), strokeWidth));

        return paint;
    }

    private Paint createTextPaint(int color, int textSizeInSp) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), color));
        // CENTER alignment makes each drawText x coordinate the horizontal middle of the string,
        // which all label placement in onDraw relies on.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppUtils.dpToPixels(getContext(), textSizeInSp));

        return paint;
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.gridNowLineAttrs);

        // Attribute 0 gives the initial now position (default 0), and attribute 1 gives the
        // override text, which falls back to a fixed label when absent.
        nowLinePosition = typedArray.getInteger(0, 0) + lineWidth;
        overrideValue = typedArray.getString(1);
        if(overrideValue == null) overrideValue = "50°";

        typedArray.recycle();

        dayLabelPaint = createTextPaint(R.color.dark_gray, 12);
        overrideValuePaint = createTextPaint(R.color.black, 10);
        overrideLabelPaint = createTextPaint(R.color.white, 10);
        dashedLinePaint = createStrokePaint(R.color.dark_gray, 2);
        nowLinePaint = createDashedPaint(R.color.dark_gray);
        overrideDotPaint = createFillPaint(R.color.white);
        overrideBackgroundPaint = createFillPaint(R.color.gray);
    }

    /**
     * overrideTemp must be non-null whenever the badge can be drawn, since onDraw reads its
     * length.
     */
    public void setOverride(boolean isOverride, String overrideTemp) {
        overrideShown = isOverride;
        overrideValue = overrideTemp;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int margin = AppUtils.dpToPixels(getContext(), 10);
        int markTop = AppUtils.dpToPixels(getContext(), 20);

        textBounds.setEmpty();
        dayLabelPaint.getTextBounds(dayOfWeek, 0, dayOfWeek.length(), textBounds);
        // x is the label's center, so the left label's left edge sits at margin; the copy below
        // mirrors it so its right edge is at width minus margin.
        canvas.drawText(dayOfWeek, textBounds.width() / 2 + margin, markTop, dayLabelPaint);

        textBounds.setEmpty();
        dayLabelPaint.getTextBounds(dayOfWeek, 0, dayOfWeek.length(), textBounds);
        canvas.drawText(dayOfWeek, width - textBounds.width() / 2 - margin, markTop, dayLabelPaint);

        // In case the Now label and day labels overlap, don't show the Now label or the override when this overlap occurs.
        int dayRangeStart = textBounds.width() + margin;
        // The two bounds are the inner edges of the day labels; the now label must fall strictly
        // between them.
        int dayRangeEnd = width - textBounds.width() - margin;

        path.reset();
        // A solid 2dp vertical line at x lineWidth, followed by a second one at width plus
        // lineWidth.
        path.moveTo(lineWidth, 0);
        path.lineTo(lineWidth, height);
        canvas.drawPath(path, dashedLinePaint);

        path.reset();
        path.moveTo(width + lineWidth, 0);
        path.lineTo(width + lineWidth, height);
        canvas.drawPath(path, dashedLinePaint);

        // Now marker labels are drawn relative to the left side of the grid but are skipped if a day label
        // is in their way.
        if (nowLinePosition >= lineWidth) {
            // Reached only when the position passed in was at least 0; a negative position hides
            // the now line, its label and the badge.
            path.reset();
            path.moveTo(nowLinePosition, 0);
            path.lineTo(nowLinePosition, height);
            canvas.drawPath(path, nowLinePaint);

            textBounds.setEmpty();
            dayLabelPaint.getTextBounds(nowLabel, 0, nowLabel.length(), textBounds);

            // The label's measured bounds, shifted by the line position, are tested against the
            // inner day-label edges; the label itself is drawn a further margin to the right.
            if (textBounds.right + nowLinePosition < dayRangeEnd && textBounds.left + nowLinePosition > dayRangeStart) {
                canvas.drawText(nowLabel, nowLinePosition + textBounds.width() / 2 + margin, markTop, dayLabelPaint);

                // The override is drawn along with the Now label...
                if (overrideShown) {
                    textBounds.setEmpty();
                    overrideValuePaint.getTextBounds(overrideValue, 0, overrideValue.length(), textBounds);

                    // The dot and the value share one center, right of the now line by the margin
                    // plus the circle radius. Example at 1px per dp with a value 20px wide: radius
                    // 3+10=13, center y 20+10+3+10=43.
                    long dotX = nowLinePosition + margin + textBounds.width() / 2 + dotRadius;
                    int dotY = markTop + textBounds.width() / 2 + dotRadius + spacing;
                    long labelX = nowLinePosition + margin + textBounds.width() / 2 + dotRadius;
                    int labelY = markTop + textBounds.width() / 2 + dotRadius + spacing;

                    canvas.drawCircle(dotX, dotY, dotRadius + textBounds.width() / 2, overrideDotPaint);
                    // The 3.5dp shift lowers the baseline so the value sits near the circle's
                    // middle.
                    canvas.drawText(overrideValue, labelX, labelY + AppUtils.dpToPixelsFloat(getContext(), 3.5f), overrideValuePaint);

                    // Moves below the circle: in the example its bottom is at 43+13=56 and the
                    // badge top lands at 43+10+3+10=66, a gap of one spacing.
                    labelY += textBounds.width() / 2 + dotRadius + spacing;
                    String overrideLabel = AppUtils.getContextString(getContext(), R.string.override).toUpperCase();
                    textBounds.setEmpty();
                    overrideLabelPaint.getTextBounds(overrideLabel, 0, overrideLabel.length(), textBounds);

                    // The badge is the label width plus 16dp wide and 16dp tall, and its left edge
                    // matches the circle's left edge at the line position plus margin.
                    overrideBounds.set(nowLinePosition + margin, labelY, nowLinePosition + margin + textBounds.width() + padding, labelY + padding);
                    canvas.drawRoundRect(overrideBounds, (float)cornerRadius, (float)cornerRadius, overrideBackgroundPaint);

                    // 8dp is half the 16dp padding, so the label is centered in the badge
                    // horizontally; 11.5dp places its baseline inside the 16dp height.
                    labelX = nowLinePosition + margin + textBounds.width() / 2 + AppUtils.dpToPixels(getContext(), 8);
                    canvas.drawText(overrideLabel, labelX, labelY + AppUtils.dpToPixelsFloat(getContext(), 11.5f), overrideLabelPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasuredSpec, int heightMeasuredSpec) {
        // The width is fixed at 1224dp whatever the parent offers.
        int widthMeasurement = AppUtils.dpToPixels(getContext(), 1224);
        this.setMeasuredDimension(widthMeasurement, heightMeasuredSpec);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        width = newWidth;
        height = newHeight;

        invalidate();
    }

    public void setDayOfWeek(String day) {
        dayOfWeek = day;
        invalidate();
    }

    public void setNowLinePosition(long pos) {
        // Applies the same lineWidth offset as the attribute value in readAttributes.
        nowLinePosition = pos + lineWidth;
        invalidate();
    }
}
