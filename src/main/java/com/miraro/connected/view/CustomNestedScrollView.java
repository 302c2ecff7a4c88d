/*
 * Scroll view that lets nested children scroll only once it has itself reached the bottom.
 * onScrollChanged keeps atBottom current. Until the bottom is reached, nested scroll starts are
 * refused and child flings become flings of this view.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyritro.ui.focusable.FocusableScrollView;

public class CustomNestedScrollView extends FocusableScrollView {

    private boolean atBottom = false;

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(View child, float velocityX, float velocityY, boolean consumed) {
        if(atBottom){
            return super.onNestedFling(child, velocityX, velocityY, consumed);
        } else {
            // Only the vertical velocity is used, and returning true reports the fling as
            // consumed.
            fling((int)velocityY);
            return true;
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return atBottom;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ViewGroup view = (ViewGroup)getChildAt(0);
        if(view != null){
            // Example: a child bottom of 2000, a view height of 800 and scroll y 1200 give 0, so
            // atBottom is set. Any other offset clears it.
            int diff = (view.getBottom()-(getHeight()+t));
            if(diff == 0){
                atBottom = true;
            } else {
                atBottom = false;
            }
        }
    }
}
