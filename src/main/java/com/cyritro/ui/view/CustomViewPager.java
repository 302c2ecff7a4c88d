/*
 * Lets the pager's swipe gestures be switched off through setEnabled. Both touch hooks return
 * false while swipeEnabled is false, so the pager neither steals touches from its children nor
 * pages on its own.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyritro.ui.focusable.FocusableViewPager;

public class CustomViewPager extends FocusableViewPager {


    /**
     * Mirrors the last value passed to setEnabled and is read on every touch event.
     */
    protected boolean swipeEnabled = true;


    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (!swipeEnabled) {
                return false;
            }
            return super.onInterceptTouchEvent(event);
        }
        catch (Exception e) {
            // Any exception thrown by the parent's intercept logic is swallowed, and the touch is
            // left to the children instead of crashing the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // we now have to keep track of the swipe enabled state separate from the enabled state
        swipeEnabled = enabled;
    }
}
