/*
 * Draws a triangle that fills the view, with its base along the top edge and its apex at the
 * bottom centre, in one anti-aliased fill colour. The vertices and the paint are rebuilt in
 * onSizeChanged, so onDraw only traces the stored path.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.ui.ColorRes;
import app.ui.util.ViewUtils;

public class UpsideDownTriangle extends View {
    private int width, height;

    private Vertex[] points;

    private Paint paint;

    public UpsideDownTriangle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Paint createPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ViewUtils.getColorCompat(getContext(), color));
        p.setStrokeWidth(2);
        return p;
    }

    /**
     * The path is left open; filling closes it back to the first vertex, so no line back is
     * needed.
     */
    private void drawPolygon(Canvas canvas, Vertex[] vertices) {
        Path polyPath = new Path();
        polyPath.moveTo(vertices[0].x, vertices[0].y);
        for (int i = 1; i < vertices.length; i++) {
            polyPath.lineTo(vertices[i].x, vertices[i].y);
        }
        canvas.drawPath(polyPath, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPolygon(canvas, points);
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        // For a 41 by 20 view the vertices are (0,0), (41,0) and (21,20), since 41 / 2f = 20.5
        // rounds up to 21.
        points = new Vertex[]{
          new Vertex(0, 0),
          new Vertex(w, 0),
          new Vertex(Math.round(w / 2f), height)
        };

        paint = createPaint(ColorRes.orange);
    }

    private class Vertex {
        public int x = 0;
        public int y = 0;

        public Vertex(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public UpsideDownTriangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
