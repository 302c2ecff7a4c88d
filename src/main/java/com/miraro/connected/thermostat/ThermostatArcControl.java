/*
 * Draws the thermostat setpoint as colored strokes on a 170-degree upper arc inside a view twice
 * as wide as it is tall. State comes from XML attributes at construction, then from
 * updateFromDevice or the setters, each of which invalidates so onDraw repaints. onDraw turns the
 * temperature into an angle along the arc, using the Fahrenheit scale for unit 0 and the Celsius
 * scale otherwise. The heating/cooling state then picks which strokes are drawn. arcBounds is
 * built in onSizeChanged, which must run before the first draw.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.ui.util.MathUtils;
import app.ui.attrs.StyleableIds;
import app.colors.TemperatureRange;

import com.miraro.connected.R;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.device.ThermostatTuningController;
import com.miraro.connected.utilities.AppUtils;

public class ThermostatArcControl extends View {
    /**
     * Sweep of the whole arc in degrees; temperatures map linearly onto 0..170 measured from the
     * arc's left end.
     */
    private static final int bottomToCenterDegrees = 170;
    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so 355 lies just above the right end
     * and 185 just above the left end.
     */
    private static final int startDegrees = 355;
    // The arc runs from here to startDegrees.
    private static final int arcStartDegrees = startDegrees - bottomToCenterDegrees;

    // In Celsius...
    private static final int minTemperatureCelsius = 10;
    private static final int maxTemperatureCelsius = 38;

    // In Fahrenheit...
    private static final int minTemperature = 50;
    private static final int maxTemperature = 100;

    private int height;
    private int width;
    private float temperature;
    private int temperatureUnits;
    private int heatingCoolingState;
    private int deadband;
    private Paint baseArcPaint;
    private Paint heatingPaint;
    private Paint coolingPaint;
    private Paint deadbandPaint;
    private Paint setpointPaint;
    private Paint setpointHaloPaint;
    private RectF arcBounds;
    /**
     * Instance initializers run after the View constructor returns, so getContext is already
     * usable here.
     */
    private final int strokeWidth = AppUtils.dpToPixels(getContext(), 10);

    public ThermostatArcControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
    }

    private Paint createArcPaint(final int color) {
        return createStrokePaint(color, strokeWidth);
    }

    private Paint createStrokePaint(final int color, final float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        return paint;
    }

    private void drawCoolingArc(Canvas canvas, float targetAngle) {
        if (targetAngle < bottomToCenterDegrees) {
            // Sweeps counterclockwise from the right end back to the setpoint; at 170 or beyond
            // there is nothing to draw.
            canvas.drawArc(arcBounds, startDegrees, -(bottomToCenterDegrees - targetAngle), false, coolingPaint);
        }
    }

    private void drawDeadbandArc(Canvas canvas, float targetAngle) {
        float coolingLow = targetAngle + arcStartDegrees;
        // The band reaches deadband*2 degrees on each side of the setpoint and is clipped at both
        // arc ends. With deadband 10 and target 85 it starts at 270-20=250 and sweeps 40; with
        // target 5 it sweeps min(40,25)=25 from 185, stopping at 210.
        float coolingSpan = Math.min(deadband * 4, deadband * 2 + targetAngle);
        float heatingSpan = Math.min(coolingSpan, (bottomToCenterDegrees - targetAngle) + (deadband * 2));

        // The 10.5dp paint is wider than the 10dp heating and cooling strokes drawn before it, so
        // the band fully covers them where they overlap.
        canvas.drawArc(arcBounds, coolingLow - Math.min(deadband * 2, targetAngle), heatingSpan, false, deadbandPaint);
        canvas.drawArc(arcBounds, coolingLow - .5f, 1, false, setpointPaint);
    }

    private void drawSetpointMarker(Canvas canvas, float targetAngle) {
        // A 1-degree tick with an 18dp stroke, which extends past both edges of the 10dp base arc.
        canvas.drawArc(arcBounds, targetAngle + arcStartDegrees - .5f, 1, false, setpointHaloPaint);
    }

    private void drawHeatingArc(Canvas canvas, float targetAngle) {
        if (targetAngle > 0) {
            // Sweeps clockwise from the left end up to the setpoint; skipped when the angle is 0
            // or below.
            canvas.drawArc(arcBounds, arcStartDegrees, targetAngle, false, heatingPaint);
        }
    }

    private void drawBaseArc(Canvas canvas) {
        canvas.drawArc(arcBounds, arcStartDegrees, bottomToCenterDegrees, false, baseArcPaint);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        // Indices follow the order of thermostatArcControlAttrs: 0 deadband (default 10), 1 state
        // (default 3, base arc only), 2 temperature (75), 3 units (0), 4 base arc color.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.thermostatArcControlAttrs);
        temperature = typedArray.getFloat(2, 75.0f);
        temperatureUnits = typedArray.getInt(3, 0);
        heatingCoolingState = typedArray.getInt(1, 3);
        deadband = typedArray.getInt(0, 10);
        baseArcPaint = createArcPaint(typedArray.getColor(4, AppUtils.getColor(getContext(), R.color.dark_gray)));

        typedArray.recycle();

        heatingPaint = createArcPaint(ContextCompat.getColor(context, R.color.medium_red));
        coolingPaint = createArcPaint(ContextCompat.getColor(context, R.color.medium_blue));
        deadbandPaint = createStrokePaint(ContextCompat.getColor(context, R.color.dark_gray), AppUtils.dpToPixelsFloat(getContext(), 10.5f));
        setpointPaint = createArcPaint(ContextCompat.getColor(context, R.color.white));
        setpointHaloPaint = createStrokePaint(ContextCompat.getColor(context, R.color.white), AppUtils.dpToPixelsFloat(getContext(), 18.0f));
    }

    private int angleForTemperature(int temperature) {
        final int temperatureRange = maxTemperature - minTemperature;
        // Integer math on a 50..100 scale: 75 gives 25*170/50 = 85 degrees; the result is
        // truncated and is not clamped outside that range.
        return (temperature - minTemperature) * bottomToCenterDegrees / temperatureRange;
    }

    private float angleForExactTemperature(float temperature) {
        // Float version on a 10..38 scale: 24 gives 14*170/28 = 85 degrees, also unclamped.
        return (temperature - minTemperatureCelsius) * bottomToCenterDegrees / (maxTemperatureCelsius - minTemperatureCelsius);
    }

    public int getDeadband() {
        return deadband;
    }

    public int getHeatingCoolingState() {
        return heatingCoolingState;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getTemperatureUnits() {
        return temperatureUnits;
    }

    public void updateFromDevice(ThermostatController thermostat, ThermostatTuningController tuning) {
        temperature = thermostat.getTargetTemp();
        temperatureUnits = thermostat.getTempUnits().getIndex();
        heatingCoolingState = thermostat.getTargetState().getIndex();
        // The tuning deadband is snapped to the closest range entry, and its Fahrenheit integer
        // becomes the degree multiplier used in drawDeadbandArc.
        deadband = TemperatureRange.closest(tuning.getDeadband()).getFahrenheitInt();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fahrenheit values are rounded to whole degrees before mapping; Celsius values keep their
        // fraction.
        float targetAngle = temperatureUnits == 0 ? angleForTemperature(Math.round(temperature)) : angleForExactTemperature(temperature);

        // State 0 draws both colored arcs and the deadband with no base arc, and state 4 adds only
        // the setpoint marker; any value outside 0..4 draws nothing.
        switch (heatingCoolingState) {
            case 0:
                drawHeatingArc(canvas, targetAngle);
                drawCoolingArc(canvas, targetAngle);
                drawDeadbandArc(canvas, targetAngle);
                break;
            case 4:
                drawBaseArc(canvas);
                drawSetpointMarker(canvas, targetAngle);
                break;
            case 1:
                drawBaseArc(canvas);
                drawHeatingArc(canvas, targetAngle);
                break;
            case 2:
                drawBaseArc(canvas);
                drawCoolingArc(canvas, targetAngle);
                break;
            case 3:
                drawBaseArc(canvas);
                break;
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxWidth = AppUtils.dpToPixels(getContext(), 250);
        final int maxHeight = AppUtils.dpToPixels(getContext(), 250);

        // Both bounds given to clamp are 250dp, and the height is always half the measured width.
        int measuredWidth = MathUtils.clamp(View.MeasureSpec.getSize(widthMeasureSpec), maxHeight, maxWidth);
        setMeasuredDimension(measuredWidth, measuredWidth / 2);
    }

    @Override
    protected void onSizeChanged(int currentWidth, int currentHeight, int oldWidth, int oldHeight) {
        width = currentWidth;
        height = currentHeight;

        // Left and right are inset by half the stroke so it stays inside the view. A bottom at
        // twice the height puts the oval's center near the bottom edge, so only its upper half
        // shows: with a 10px stroke and height 125 the center is at y 130.
        arcBounds = new RectF(strokeWidth / 2, strokeWidth, width - strokeWidth / 2, height * 2);
    }

    // region Setters
    public void setDeadband(int deadband) {
        // Each setter stores its value unchecked and invalidates, so the next onDraw uses it.
        this.deadband = deadband;
        invalidate();
    }

    public void setHeatingCoolingState(int heatingCoolingState) {
        this.heatingCoolingState = heatingCoolingState;
        invalidate();
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
        invalidate();
    }

    public void setTemperatureUnits(int temperatureUnits) {
        this.temperatureUnits = temperatureUnits;
        invalidate();
    }
    //endregion
}
