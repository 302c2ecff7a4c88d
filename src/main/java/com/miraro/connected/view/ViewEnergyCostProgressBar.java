/*
 * A horizontal bar with a text label, whose coloured progress view is sized to a percentage of
 * this view's measured width. Colours, percentage and text come from XML attributes. The first
 * full update waits for a global layout pass because the width is known only after measurement; in
 * the layout editor it runs at once with a fixed 330 dp width. setProgressRatio and setText then
 * update only their own part.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.util.MathUtils;
import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewEnergyCostProgressBar extends FrameLayout {
    
    private int backgroundColor;
    private int progressColor;
    private float progressRatio;
    private String text;
    
    public ViewEnergyCostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }
    
    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.ViewEnergyCostProgressBar);
            backgroundColor = a.getInt(0, AppUtils.getColor(getContext(), R.color.dark_gray));
            progressColor = a.getInt(1, AppUtils.getColor(getContext(), R.color.purple));
            // A percentage from 0 to 100, default 80.
            progressRatio = a.getFloat(2, 80f);
            // Missing text becomes an empty string.
            text = a.getString(3) == null ? "" : a.getString(3);
            a.recycle();
        }
        inflate(getContext(), R.layout.view_energy_progress_bar, this);
        if (isInEditMode()) {
            updateAll();
        } else {
            getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first, so the update runs only on the first layout pass.
                            getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            updateAll();
                        }
                    });
        }
    }
    
    private void applyBackgroundColor() {
        findViewById(R.id.backgroundView).setBackgroundColor(backgroundColor);
    }
    
    private void updateProgressWidth() {
        View progressView = findViewById(R.id.progressView);
        progressView.setBackgroundColor(progressColor);
        
        int width = isInEditMode() ? AppUtils.dpToPixels(getContext(), 330) : getMeasuredWidth();
        // Maps 0..100 onto 0..width; for example, 80 on a 1000 px bar gives 800 px.
        double target = MathUtils.mapRange(progressRatio, 0.0, 100.0, 0.0, width);
        progressView.getLayoutParams().width = (int) target;
        
        // Changing the LayoutParams width alone does not resize the view; requestLayout applies
        // it.
        progressView.requestLayout();
    }
    
    private void updateText() {
        TextView textView = findViewById(R.id.textView);
        textView.setText(text);
    }
    
    private void updateAll() {
        applyBackgroundColor();
        updateProgressWidth();
        updateText();
    }
    
    public void setProgressRatio(float ratio) {
        progressRatio = ratio;
        // Uses the current measured width; before the first measure that width is 0, and so is the
        // bar.
        updateProgressWidth();
    }
    
    public void setText(String text) {
        this.text = text;
        updateText();
    }
}
