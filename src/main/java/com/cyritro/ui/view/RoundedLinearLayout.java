/*
 * Clips this layout's drawing to a rectangle with 5dp rounded corners, sized to the view.
 * onSizeChanged records the size and invalidates, and onDraw rebuilds the rounded path from those
 * fields on every draw before LinearLayout draws.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ui.util.ViewUtils;

public class RoundedLinearLayout extends LinearLayout {

    private int width;
    private int height;

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setWillNotDraw(false); // without this we never get onDraw() calls
    }

    @Override
    public void onDraw(Canvas canvas) {
        int cornerRadius = ViewUtils.dpToPixelsInt(getContext(), 5);
        Path path = new Path();
        // Until the first size change, width and height are 0, so the clip rectangle is empty.
        RectF rect = new RectF(0, 0, width, height);
        path.addRoundRect(rect, (float) cornerRadius, (float) cornerRadius, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.INTERSECT);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        invalidate();
    }
}
