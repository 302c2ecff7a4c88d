/*
 * Shows two stacked horizontal bars, one per product, plus a total-average label placed with the
 * same two-text-view rule as the single-bar view. Attributes give the total text and both progress
 * values. Bar widths and label placement need measured widths, so the first update waits for one
 * global layout pass, except in the layout editor, where 800 px and 60 dp are used. Label
 * placement follows progressOne only, while updateProgressBars sizes both bars. The product texts
 * arrive only through their setters, which write straight to their text views.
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

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.util.MathUtils;
import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class AverageValueDualProgressBar extends LinearLayout {

    /* VIEW COMPONENTS */
    //Content string of text. Ie: $100.00, 85%
    private String totalAverage;
    //The average of product one. Ie: $50.0, 50%
    private String productOneAverage;
    //The average of product two. Ie: $50.0, 35%
    private String productTwoAverage;
    //Value of progress between 0 and 100
    private int progressOne;
    //Value of progress between 0 and 100
    private int progressTwo;


    public AverageValueDualProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AverageValueDualProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.averageValueDualProgressBar);

        // Only the total text comes from XML. Both product averages start null until their setters
        // run.
        totalAverage = a.getString(0);

        progressOne = a.getInteger(2, 0);
        progressTwo = a.getInteger(3, 0);
        // Both values go through MathUtils.clamp with bounds 0 and 100, as the setters do.
        progressOne = MathUtils.clamp(progressOne, 0, 100);
        progressTwo = MathUtils.clamp(progressTwo, 0, 100);

        // The values are already in fields, so recycling here is done before inflation.
        a.recycle();

        // The inflated children must exist before any update, because every update looks its views
        // up by id.
        inflate(getContext(), R.layout.view_average_percent_dual_progress_bar, this);

        if (isInEditMode()) {
            updateTextViews();
            updateProgressBars();
        } else {
            // Measured widths stay 0 until the first layout, so label placement and bar sizing are
            // deferred to the first global layout callback.
            getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first limits it to a single run.
                    getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateTextViews();
                    updateProgressBars();
                }
            });
        }
    }

    private void updateTextViews() {
        TextView a1TextView = (TextView)findViewById(R.id.averageCostTextView1);
        TextView a2TextView = (TextView)findViewById(R.id.averageCostTextView2);

        a1TextView.setText(totalAverage);
        a2TextView.setText(totalAverage);

        // Before the first layout this is 0, so progressWidth is 0 and the a1 branch is taken.
        int viewWidth = isInEditMode() ? 800 : getMeasuredWidth();
        int textViewWidth = isInEditMode() ? AppUtils.dpToPixels(getContext(), 60) :
                a2TextView.getMeasuredWidth() + AppUtils.dpToPixels(getContext(), 20);/* offset padding */
        // Only progressOne positions the label. Example: a width of 1000 and progressOne 60 give
        // 600 px, and with a 300 px padded label 900 < 1000 selects a2.
        int progressWidth = Math.round(viewWidth * (progressOne / 100f));

        if (textViewWidth + progressWidth >= viewWidth) {
            a1TextView.setVisibility(View.VISIBLE);
            a2TextView.setVisibility(View.GONE);
        } else {
            a1TextView.setVisibility(View.GONE);
            a2TextView.setVisibility(View.VISIBLE);
        }

        int textOffset = AppUtils.dpToPixels(getContext(), 10); //Padding of text from edge
        int barRectCornerRadius = AppUtils.dpToPixels(getContext(), 19); //Corner radius of progress bar
        // For a first bar narrower than the text offset, a2's left margin becomes the corner
        // radius minus the bar width. With 57 px and a 10 px bar, that is 47 px.
        if (progressWidth < textOffset) {
            ((RelativeLayout.LayoutParams)a2TextView.getLayoutParams()).setMargins(barRectCornerRadius - progressWidth, 0, 0, 0);
        } else {
            ((RelativeLayout.LayoutParams)a2TextView.getLayoutParams()).setMargins(textOffset, 0, 0, 0);
        }
        // Near a full first bar, a1 gets the corner-radius margin on the right instead of the
        // smaller text offset.
        if (progressOne > 95) {
            ((RelativeLayout.LayoutParams)a1TextView.getLayoutParams()).setMargins(0, 0, barRectCornerRadius, 0);
        } else {
            ((RelativeLayout.LayoutParams) a1TextView.getLayoutParams()).setMargins(0, 0, textOffset, 0);
        }
    }

    private void updateProductOne() {
        AppCompatImageView productOneImageView = ((AppCompatImageView)findViewById(R.id.productOneImageView));
        TextView productOneTextView = (TextView)findViewById(R.id.productOneTextView);

        // This runs only from setProductOneAverage, not from the layout listener, so it does not
        // depend on measurement.
        productOneTextView.setText(productOneAverage);
    }

    private void updateProductTwo() {
        AppCompatImageView productTwoImageView = ((AppCompatImageView)findViewById(R.id.productTwoImageView));
        TextView productTwoTextView = (TextView)findViewById(R.id.productTwoTextView);

        // Like product one, this runs only from its setter.
        productTwoTextView.setText(productTwoAverage);
    }

    private void updateProgressBars() {
        RelativeLayout productOneLayout = (RelativeLayout)findViewById(R.id.productTopRelativeLayout);
        RelativeLayout productTwoLayout = (RelativeLayout)findViewById(R.id.productBotRelativeLayout);

        float viewWidth = isInEditMode() ? 800 : getMeasuredWidth();
        // Example: a width of 1000 with progressOne 40 and progressTwo 25 gives bars of 400 and
        // 250 px.
        int progressOneWidth = Math.round(progressOne / 100f * viewWidth);
        int progressTwoWidth = Math.round(viewWidth * (progressTwo / 100f));

        // Each bar is hidden on its own when its width rounds to 0 or less, so one bar can vanish
        // while the other stays.
        if (progressOneWidth <= 0) {
            productOneLayout.setVisibility(View.GONE);
        } else {
            productOneLayout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = productOneLayout.getLayoutParams();
            layoutParams.width = progressOneWidth;

            // The params are changed in place, so a layout request is needed for the new width to
            // apply.
            requestLayout();
        }
        if (progressTwoWidth <= 0) {
            productTwoLayout.setVisibility(View.GONE);
        } else {
            productTwoLayout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = productTwoLayout.getLayoutParams();
            layoutParams.width = progressTwoWidth;

            requestLayout();
        }
    }

    /**
     * Sets the product one average value. Ie: $50.00, 50%.
     * @param productOneAverage The product one average.
     */
    public void setProductOneAverage(String productOneAverage) {
        this.productOneAverage = productOneAverage;
        // Only the product-one text view changes. The bars and the total label are left as they
        // are.
        updateProductOne();
    }

    /**
     * Set's the product two average value. Ie: $50.00, 50%.
     * @param productTwoAverage The product two average.
     */
    public void setProductTwoAverage(String productTwoAverage) {
        this.productTwoAverage = productTwoAverage;
        updateProductTwo();
    }

    /**
     * Sets the progress for product one and updates the view. All progress values are clamped between 0 and 100.
     * @param progressOne The new progress value.
     */
    public void setProgressOne(int progressOne) {
        this.progressOne = progressOne;
        this.progressOne =  MathUtils.clamp(progressOne, 0, 100);
        // Both updates rerun, since the label placement and the first bar both depend on
        // progressOne.
        updateTextViews();
        updateProgressBars();
    }

    /**
     * Sets the progress for product two and updates the view. All progress values are clamped between 0 and 100.
     * @param progressTwo The new progress value.
     */
    public void setProgressTwo(int progressTwo) {
        this.progressTwo = progressTwo;
        this.progressTwo =  MathUtils.clamp(progressTwo, 0, 100);
        // Both updates rerun, but this value affects only the second bar's width.
        updateTextViews();
        updateProgressBars();
    }

    /**
     * Set's the total average cost of the view.
     * @param totalAverage The average cost to set.
     */
    public void setTotalAverage(String totalAverage) {
        this.totalAverage = totalAverage;
        // textViewWidth uses a2's last measured width, which was taken before this text change is
        // laid out.
        updateTextViews();
        updateProgressBars();
    }
}
