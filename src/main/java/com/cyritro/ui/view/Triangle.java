/*
 * Fills a triangle with the divider color across the whole view, with its base along the bottom
 * edge and its apex at the top center. onSizeChanged computes the three corner points and the
 * paint, and onDraw traces the points into a path and fills it.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.ui.ColorIds;
import app.ui.util.ViewUtils;

public class Triangle extends View {

    private Paint paint;

    private Point2[] points;

    private int width;
    private int height;

    public Triangle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Triangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // color is a color resource id resolved through getColorCompat, not a color value.
        paint.setColor(ViewUtils.getColorCompat(getContext(), color));
        paint.setStrokeWidth(2);
        return paint;
    }

    private void drawPolygon(Canvas canvas, Point2[] points) {
        Path path = new Path();
        // The path is left open; the FILL style closes it back to the first point when filling.
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPolygon(canvas, points);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // For a 40 by 20 view the points are (0,20), (40,20) and (20,0).
        points = new Point2[]{new Point2(0, height), new Point2(width, height), new Point2(Math.round(width / 2f), 0)};
        paint = createPaint(ColorIds.divider);
    }

    private class Point2 {
        public int x = 0;
        public int y = 0;

        public Point2(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
