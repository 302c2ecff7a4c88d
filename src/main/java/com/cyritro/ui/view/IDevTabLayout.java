/*
 * Draws a sliding underline beneath a row of tab views and keeps it in step either with a
 * ViewPager or with its own animation. Each added child becomes a tab whose click calls selectTab.
 * With a pager attached, selectTab moves the pager, and the pager's scroll callbacks set
 * indicatorOffset; without one, setIndicatorToPosition animates indicatorOffset itself.
 * dispatchDraw reads indicatorOffset to draw the bar over the children and, while isAnimating,
 * clips out the tabs between the old and new positions. After each move the children's content
 * descriptions are rebuilt to mark the selected tab.
 */
package com.cyritro.ui.view;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import app.ui.ColorIds;
import app.ui.StringIdRes;
import app.ui.StyleableRes;
import app.ui.util.ViewUtils;

public class IDevTabLayout extends LinearLayout {

    private ViewPager viewPager;
    private int[] tabContentDescriptions;
    private int indicatorThickness;
    private int indicatorColor;
    private int indicatorBottomMargin;
    /**
     * Inset in pixels added to the indicator's left edge and also used as its stroke width; 1dp,
     * so 3px at a density of 3.
     */
    private int indicatorPadding = ViewUtils.dpToPixelsInt(getContext(), 1);
    /**
     * Left x of the indicator in pixels, already including indicatorPadding.
     */
    private int indicatorOffset;

    /**
     * Old and new tab during a move; dispatchDraw clips out the tabs strictly between them while
     * isAnimating is true.
     */
    private int lastPosition;
    private int targetPosition;
    private int currentPosition;

    private boolean isAnimating;
    private ValueAnimator indicatorAnimator;

    private OnTabChangedListener tabChangedListener;

    public IDevTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The tab index is the last child index at the time of adding, so children added in order
        // map to positions 0, 1, 2 and so on.
        final int position = getChildCount() - 1;
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(position, true);
            }
        });
    }

    // draw the tab indicator on top of the children
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isAnimating) {
            // Moving from tab 0 to tab 2 clips out the span from the right edge of tab 0 to the
            // left edge of tab 2, so the bar is hidden while it crosses tab 1; between adjacent
            // tabs the span normally has no width.
            int from = lastPosition < targetPosition ? lastPosition : targetPosition;
            int to = lastPosition < targetPosition ? targetPosition : lastPosition;
            Rect exclusionRect = new Rect(getChildAt(from).getRight(), 0, getChildAt(to).getLeft(), getHeight());
            canvas.clipRect(exclusionRect, Region.Op.DIFFERENCE);
        }
        // With width 300, three tabs, indicatorPadding 3 and the bar on tab 1, indicatorOffset is
        // 103 and right is 200, so the bar covers all of the tab except its left 3px.
        int right = (int) Math.round(indicatorOffset + (double) getWidth() / getChildCount() - indicatorPadding);
        Paint paint = createIndicatorPaint(indicatorColor);
        canvas.drawRect(new Rect(indicatorOffset, getHeight() - indicatorBottomMargin - indicatorThickness, right, getHeight() - indicatorBottomMargin), paint);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void selectTab(int position, boolean animate) {
        // Selecting the tab that is already current does nothing.
        if (position != currentPosition) {
            isAnimating = true;
            lastPosition = currentPosition;
            targetPosition = position;
            // With a pager, the indicator follows the pager's scroll callbacks, which also clear
            // isAnimating once the scroll settles.
            if (viewPager != null) {
                viewPager.setCurrentItem(position, animate);
            } else {
                setIndicatorToPosition(position);
            }
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.tabChangedListener = listener;
    }

    public void setTabContentDescriptions(int[] contentDescriptions) {
        this.tabContentDescriptions = contentDescriptions;
        updateContentDescriptions();
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Replaces any page change listener previously set through setOnPageChangeListener.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the visible area, so during a swipe from tab
                // 1 to tab 2 currentPosition stays 1 until the scroll ends on 2.
                currentPosition = position;
                // With width 300, three tabs, padding 3, position 1 and offset 0.5, the bar starts
                // at 3 + 100 + 50 = 153.
                indicatorOffset = indicatorPadding + position * (getWidth() / getChildCount()) + offsetForFraction(positionOffset);
                // An offset of 0 or 1 means the page sits exactly on a tab, so the clipping stops.
                if ((positionOffset == 0) || (positionOffset == 1)) {
                    isAnimating = false;
                }
                invalidate();
                updateContentDescriptions();
            }

            @Override
            public void onPageSelected(int position) {
                if (tabChangedListener != null) tabChangedListener.onTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public interface OnTabChangedListener {
        void onTabSelected(int position);
    }

    // maps a scroll fraction (0..1) onto the width of one tab
    private int offsetForFraction(double fraction) {
        // With width 400 and four tabs, a fraction of 0.25 gives 25.
        return (int) Math.round(fraction * ((double) getWidth() / getChildCount()));
    }

    private Paint createIndicatorPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(indicatorPadding);
        paint.setColor(color);
        return paint;
    }

    private void readAttributes(AttributeSet attrs) {
        // Without attributes, thickness, color and bottom margin all stay 0.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.tabLayout);
            indicatorThickness = a.getDimensionPixelSize(StyleableRes.tabLayoutIndicatorThickness, ViewUtils.dpToPixelsInt(getContext(), 4));
            indicatorColor = a.getColor(StyleableRes.tabLayoutIndicatorColor, ViewUtils.getColorCompat(getContext(), ColorIds.accent));
            indicatorBottomMargin = a.getDimensionPixelSize(StyleableRes.tabLayoutIndicatorBottomMargin, ViewUtils.dpToPixelsInt(getContext(), 10));
            a.recycle();
        }
        setWillNotDraw(false); // without this we never get onDraw() calls
    }

    private void updateContentDescriptions() {
        // Descriptions are set only when there is exactly one string id per child; each becomes
        // the label, then ": ", then the selected or not-selected text.
        if ((tabContentDescriptions != null) && (tabContentDescriptions.length == getChildCount())) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                String description = getContext().getString(tabContentDescriptions[i]) + ": " +
                        (i == getCurrentPosition() ? getContext().getString(StringIdRes.tabSelectedDescription) : getContext().getString(StringIdRes.tabNotSelectedDescription));
                child.setContentDescription(description);
            }
        }
    }

    private void setIndicatorToPosition(int position) {
        if (indicatorAnimator != null) {
            // Cancelling first stops the previous animator from still writing indicatorOffset.
            indicatorAnimator.cancel();
        }
        // Animates from wherever the bar is now to the target tab's left edge plus padding, over
        // 300 ms.
        indicatorAnimator = ValueAnimator.ofObject(new IntEvaluator(), indicatorOffset, indicatorPadding + getWidth() / getChildCount() * position);
        indicatorAnimator.setDuration(300);
        indicatorAnimator.setInterpolator(new FastOutSlowInInterpolator());
        indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                indicatorOffset = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        final ValueAnimator animator = indicatorAnimator;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Comparing identities keeps the runnable of a superseded animator from clearing
                // isAnimating while a newer animation is running.
                if (indicatorAnimator == animator) {
                    isAnimating = false;
                }
            }
        }, indicatorAnimator.getDuration());
        indicatorAnimator.start();

        // currentPosition changes when the animation starts, so the descriptions and the listener
        // see the new tab immediately.
        currentPosition = position;
        updateContentDescriptions();
        if (tabChangedListener != null) tabChangedListener.onTabSelected(position);
    }

}
