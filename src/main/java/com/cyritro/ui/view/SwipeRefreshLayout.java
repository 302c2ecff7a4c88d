package com.cyritro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A Class to extend {@link androidx.swiperefreshlayout.widget.SwipeRefreshLayout}, and add the
 * capability to disable pull to refresh. Simply call {@link SwipeRefreshLayout#setRefreshEnabled(boolean)}
 * with 'false', to disable refreshing.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    private boolean refreshEnabled = true;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the touch is never intercepted, so the pull gesture goes to the children
        // and no refresh starts.
        if (!refreshEnabled) {
            return false;
        }
        else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // When disabled, nested scrolling from the children is not accepted, so no refresh starts.
        return refreshEnabled && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    /**
     * Setter to enable or disable pull to refreshing
     *
     * @param enabled  If false, disables refreshing
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }
}
