/*
 * Draws a horizontal hue spectrum as one filled rectangle. createGradientPaint builds a
 * LinearGradient spanning the stored width, from 360 fully saturated colours at runtime or from
 * fixed resource colours in the layout editor. onMeasure replaces the width with the real screen
 * width and the height with 65 dp, then rebuilds the paint so the gradient matches the rectangle
 * onDraw fills.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class HueGradientView extends View {
    private Paint gradientPaint;
    private int width;
    private int height;
    private DisplayMetrics metrics = new DisplayMetrics();
    
    public HueGradientView(Context context) {
        super(context);
        // Starting width only; the first measure pass replaces it with the screen width.
        width = AppUtils.dpToPixels(getContext(), 412);
        refreshPaint();
    }
    
    private Paint createGradientPaint() {
        Shader shader;
        int[] colours;
        
        if (!isInEditMode()) {
            colours = new int[360];
            for (int i = 0; i < 360; i++) {
                // One fully saturated color per degree of hue
                float[] color = new float[]{(i + 0) * 1f, 1f, 1f};
                colours[i] = Color.HSVToColor(color);
            }
        } else {
            // Pre-defined colors for Layout preview
            colours = new int[]{
                    (AppUtils.getColor(getContext(), R.color.red)),
                    (AppUtils.getColor(getContext(), R.color.orange)),
                    (AppUtils.getColor(getContext(), R.color.yellow)),
                    (AppUtils.getColor(getContext(), R.color.green)),
                    (AppUtils.getColor(getContext(), R.color.blue)),
                    (AppUtils.getColor(getContext(), R.color.indigo)),
                    (AppUtils.getColor(getContext(), R.color.violet)),
                    (AppUtils.getColor(getContext(), R.color.red))
            };
        }
        
        // Null positions space the colours evenly from 0 to width, and REPEAT tiles the spectrum
        // past that point.
        shader = new LinearGradient(0, 0, width, 0, colours, null, android.graphics.Shader.TileMode.REPEAT);
        
        Paint paint = new Paint();
        paint.setShader(shader);
        
        return paint;
    }
    
    private void refreshPaint() {
        gradientPaint = createGradientPaint();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the size stored by onMeasure rather than the view's laid-out bounds.
        canvas.drawRect(0, 0, width, height, gradientPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
            
            width = metrics.widthPixels;
            height = AppUtils.dpToPixels(getContext(), 65);
            
            // The shader's end point is fixed when it is built, so it is rebuilt for the new
            // width.
            gradientPaint = createGradientPaint();
            
            // The measure specs are ignored; the view always requests the full screen width.
            setMeasuredDimension(width, height);
        }
        
    }
}
