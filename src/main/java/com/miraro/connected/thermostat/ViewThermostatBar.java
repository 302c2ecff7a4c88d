/*
 * Shows one scheduled entry as a bar: its height stands for the target temperature and its width
 * for the entry's duration, with the formatted temperature drawn as text over it. bind stores the
 * device, the entry and the graph's temperature range. It then sizes the inflated bar image, wires
 * its click to open the schedule editor and sets its accessibility description. dispatchDraw draws
 * the label after the children, and setScrollOffset lets the parent move that label so it stays on
 * screen while the bar is partly scrolled out. Outside edit mode, bind must run before the first
 * draw, since the label text comes from the bound device.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.ScheduleManager.WindowedEntry;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class ViewThermostatBar extends RelativeLayout {

    private final int horizontalPadding;
    private final Paint textPaint;
    private final int labelOffset;

    /**
     * Set by bind: the span from rangeMin minus rangePadding to rangeMax plus rangePadding is what
     * toPixelY maps onto 0..barHeight.
     */
    private float rangeMin;
    private float rangeMax;
    private float rangePadding;
    private int barHeight;
    private WindowedEntry entry;
    private AbstractDevice product;
    private float targetTemperature;
    private int scrollOffset;


    public ViewThermostatBar(Context context) {
        super(context);
        horizontalPadding = AppUtils.dpToPixels(getContext(), 10);
        labelOffset = AppUtils.dpToPixels(getContext(), 24);
        textPaint = createTextPaint(R.color.black, 14);
        scrollOffset = 0;
        init();
    }

    public ViewThermostatBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        horizontalPadding = AppUtils.dpToPixels(getContext(), 10);
        labelOffset = AppUtils.dpToPixels(getContext(), 24);
        textPaint = createTextPaint(R.color.black, 14);
        scrollOffset = 0;
        init();
    }

    /**
     * Linear map: with rangeMin 15, rangeMax 25, rangePadding 5 and barHeight 200, the span 10..30
     * maps to 0..200, so 20° gives (20 - 10) * 200 / 20 = 100 pixels.
     */
    private float toPixelY(float temperature) {
        float y1 = 0;
        float y2 = barHeight;
        float x1 = rangeMin - rangePadding;
        float x2 = rangeMax + rangePadding;
        return ((temperature - x1) * (y2 - y1) / (x2 - x1)) + y1;
    }

    /**
     * A full day of milliseconds maps to the 1224dp day width, so a six-hour entry, a quarter of
     * DAY_IN_MILLIS, becomes the pixel value of 306dp.
     */
    private int durationToWidth(double duration) {

        double x1 = 0;
        double x2 = (double) AppUtils.dpToPixels(getContext(), 1224);
        double y1 = 0;
        double y2 = DateUtils.DAY_IN_MILLIS;

        return (int) (Math.round(x1 + ((duration - y1) * (x2 - x1)) / (y2 - y1)));
    }

    private Paint createTextPaint(int colorResId, int textSize) {
        Paint paint = new Paint();
        paint.setColor(AppUtils.getColor(getContext(), colorResId));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextSize(AppUtils.dpToPixels(getContext(), textSize));
        return paint;
    }

    private void init() {
        inflate(getContext(), R.layout.view_thermostat_bar, this);

        // Clears the no-draw flag that layouts carry by default.
        setWillNotDraw(false);
    }

    private void onBarClicked(View v) {
        // Opens the schedule editor as an overlay for this entry's schedule on the bound device.
        NavigationController.getInstance().showFragmentOverlap(FragmentScheduleEdit.newInstance(product,entry.getSchedule()));
    }

    private void updateBar() {

        ImageView barView = findViewById(R.id.barImageView);
        // The height in pixels is the temperature's position on the padded range, so higher
        // targets give taller bars.
        barView.getLayoutParams().height = (int) toPixelY(targetTemperature);

        // Window end minus window start, in milliseconds.
        double duration = entry.getWindowEnd()-entry.getWindowStart();
        barView.getLayoutParams().width = durationToWidth(duration);
        barView.setImageResource(R.drawable.rectangle_purple_half_bevelled);

        barView.setOnClickListener(this::onBarClicked);
    }

    private void updateDescription() {

        ImageView barView = findViewById(R.id.barImageView);

        boolean is24Hour = AppUtils.is24HourFormat();

        String text;
        if (isInEditMode())
        {
            text = targetTemperature + "°";
        } else {
            text = product.getThermostatController().formatTemp(targetTemperature);
        }

        // Reads as the formatted temperature, a colon, then the schedule's time text in the user's
        // 12- or 24-hour form.
        barView.setContentDescription(text + ": " + entry.getSchedule().formatTime(false,is24Hour));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the label text lands on top of the bar image.
        super.dispatchDraw(canvas);

        String text;
        if (isInEditMode())
        {
            text = targetTemperature + "°";
        } else {
            text = product.getThermostatController().formatTemp(targetTemperature);
        }

        // drawText takes y as the baseline: barHeight minus the bar's pixel height, moved down by
        // 24dp. With barHeight 200 and a 100-pixel bar, y is 100 plus 24dp.
        int y = barHeight - (int) toPixelY(targetTemperature) + labelOffset;
        int x = horizontalPadding;

        // Keep the label visible when the bar's left edge is scrolled out of view.
        if (scrollOffset <= 0 && Math.abs(scrollOffset) > this.getLeft())
            x = Math.abs(scrollOffset) - this.getLeft() + horizontalPadding;
        int textWidth = Math.round(textPaint.measureText(text));
        // Constrain the label to the right edge of the view.
        if (getLeft() + x + textWidth + horizontalPadding >= getRight())
            x = getWidth() - textWidth - horizontalPadding;

        canvas.drawText(text, x, y, textPaint);
    }

    public void bind(AbstractDevice product, WindowedEntry entry, float rangeMin, float rangeMax, float rangePadding, int barHeight) {

        this.product = product;
        this.entry = entry;
        // In display units, rounded as the app shows them, the same unit as the range the graph
        // passes in. The attribute value must be a Float for this cast.
        this.targetTemperature = product.getThermostatController().roundToDisplay((Float) entry.getSchedule().getAttribute(ScheduleManager.ScheduleAttribute.TargetTemperature));
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.rangePadding = rangePadding;
        this.barHeight = barHeight;

        // Both calls read the fields assigned above, so they must follow those assignments.
        updateBar();
        updateDescription();
    }

    public void setScrollOffset(int offset) {
        // Only the label is redrawn at its new clamped x; the bar's layout is untouched.
        this.scrollOffset = offset;
        invalidate();
    }
}
