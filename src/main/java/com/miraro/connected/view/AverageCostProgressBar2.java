/*
 * Shows a horizontal progress bar, built from the inflated view_average_cost_progress_bar2 layout,
 * and one average-cost label chosen from two text views. Attributes give the starting text and
 * progress. Sizing needs measured widths, so the first update waits for one global layout pass,
 * except in the layout editor, where a width of 800 px and a label width of 60 dp are used.
 * updateTextViews picks which label is visible and sets its margins, and updateProgressLayout
 * sizes the bar. Each setter calls both, in that order, after storing its value.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.util.MathUtils;
import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class AverageCostProgressBar2 extends LinearLayout {

    /* VIEW COMPONENTS */
    //Content string of text.
    private String averageCost;
    //Value of progress between 0 and 100
    private int progress;


    public AverageCostProgressBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AverageCostProgressBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.averageCostProgressBar2);

        averageCost = a.getString(0);

        progress = a.getInteger(2, 0);
        // Values read from XML are passed through MathUtils.clamp with bounds 0 and 100, as the
        // setter does.
        progress = MathUtils.clamp(progress, 0, 100);

        // The needed values are already copied into fields, so the array can be recycled before
        // inflation.
        a.recycle();

        // Inflating into this layout adds the child views that both update methods look up by id,
        // so it must happen before any update runs.
        inflate(getContext(), R.layout.view_average_cost_progress_bar2, this);

        if (isInEditMode()) {
            updateTextViews();
            updateProgressLayout();
        } else {
            // Measured widths stay 0 until the first layout, so both updates are deferred to the
            // first global layout callback.
            getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes it run once instead of on every later
                    // layout pass.
                    getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateTextViews();
                    updateProgressLayout();
                }
            });
        }
    }

    private void updateTextViews() {
        TextView a1TextView = (TextView)findViewById(R.id.averageCostTextView1);
        TextView a2TextView = (TextView)findViewById(R.id.averageCostTextView2);

        a1TextView.setText(averageCost);
        a2TextView.setText(averageCost);

        // Before the first layout this is 0, which gives progressWidth 0 and makes the a1 branch
        // win, since any text width is >= 0.
        int viewWidth = isInEditMode() ? 800 : getMeasuredWidth();
        int textViewWidth = isInEditMode() ? AppUtils.dpToPixels(getContext(), 60) :
                a2TextView.getMeasuredWidth() + AppUtils.dpToPixels(getContext(), 20);/* offset padding */
        // Example: a width of 1000 px and progress 80 give 800 px.
        int progressWidth = Math.round(viewWidth * (progress / 100f));

        // a1 is shown when the label plus its padding would not fit in the space to the right of
        // the bar. With a 250 px padded label and an 800 px bar on 1000 px, 1050 >= 1000 picks a1.
        if (textViewWidth + progressWidth >= viewWidth) {
            a1TextView.setVisibility(View.VISIBLE);
            a2TextView.setVisibility(View.GONE);
        } else {
            a1TextView.setVisibility(View.GONE);
            a2TextView.setVisibility(View.VISIBLE);
        }

        int textOffset = AppUtils.dpToPixels(getContext(), 10); //Padding of text from edge
        int barRectCornerRadius = AppUtils.dpToPixels(getContext(), 19); //Corner radius of progress bar
        // For a bar narrower than the text offset, a2's left margin grows as the bar shrinks. If
        // the offset is 30 px and the radius 57 px, a 10 px bar gives a 47 px margin.
        if (progressWidth < textOffset) {
            ((RelativeLayout.LayoutParams)a2TextView.getLayoutParams()).setMargins(barRectCornerRadius - progressWidth, 0, 0, 0);
        } else {
            ((RelativeLayout.LayoutParams)a2TextView.getLayoutParams()).setMargins(textOffset, 0, 0, 0);
        }
        // Above 95 the bar spans nearly the full width, so a1 keeps the larger corner-radius
        // margin from the right.
        if (progress > 95) {
            ((RelativeLayout.LayoutParams)a1TextView.getLayoutParams()).setMargins(0, 0, barRectCornerRadius, 0);
        } else {
            ((RelativeLayout.LayoutParams)a1TextView.getLayoutParams()).setMargins(0, 0, textOffset, 0);
        }
    }

    private void updateProgressLayout() {
        RelativeLayout progressLayout = (RelativeLayout)findViewById(R.id.progressRelativeLayout);

        int viewWidth = isInEditMode() ? 800 : getMeasuredWidth();
        int progressWidth = Math.round(viewWidth * (progress / 100f));

        // Zero progress, or a zero width before layout, hides the bar instead of giving it a zero
        // width.
        if (progressWidth <= 0) {
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = progressLayout.getLayoutParams();
            layoutParams.width = progressWidth;

            // The width is changed in place on the existing params, so a layout request is needed
            // for it to take effect.
            requestLayout();
        }
    }

    /**
     * Set's the avarage cost of the view.
     * @param averageCost The average cost to set.
     */
    public void setAverageCost(String averageCost) {
        this.averageCost = averageCost;
        // Both updates read measured widths. A call made before the first layout places the label
        // and bar as if the width were 0, until the one-time listener reruns both with real sizes.
        updateTextViews();
        updateProgressLayout();
    }

    /**
     * Sets the progress and updates the view. All progress values are clamped between 0 and 100.
     * @param progress The new progress value.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        this.progress =  MathUtils.clamp(progress, 0, 100);
        updateTextViews();
        updateProgressLayout();
    }
}
