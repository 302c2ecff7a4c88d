/*
 * A ViewPager whose constructor, through initViewPager, applies the XML flags and installs a page
 * listener that leaves only the selected page focusable and visible to accessibility. Drawing,
 * window attach and detach, focus changes, touch and hover follow the same helper pattern as the
 * other focusable widgets.
 */
package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class FocusableViewPager extends ViewPager
{

    /**
     * Each instance needs its own helper, because the helper stores this view's flags.
     */
    private FocusHelper focusHelper = new FocusHelper();



    public FocusableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        focusHelper.initViewPager(this, attrs);
    }


    @Override
    public void dispatchDraw(Canvas canvas)
    {
        if (focusHelper.isFocusableAllowed() || focusHelper.isTouchFocusAllowed())
        {
            // When a child holds the focus, the border goes underneath the content
            if (focusHelper.hasOtherFocus(this))
            {
                // Pages usually hold the focus, so this branch is common here; it can only draw
                // the debug outline, beneath the pages.
                focusHelper.drawFocusBorder(this, canvas);

                super.dispatchDraw(canvas);
            }
            else
            {
                super.dispatchDraw(canvas);

                focusHelper.drawFocusBorder(this, canvas);
            }
        }
        else
        {
            super.dispatchDraw(canvas);
        }
    }


    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        focusHelper.attachAccessibility(this);
    }


    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        focusHelper.detachAccessibility(this);
    }


    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Re-applied on every focus change, so a change in the accessibility-touch setting is
        // picked up.
        focusHelper.updateViewPagerFocusable(this);
    }


    @Override
    public boolean onHoverEvent(MotionEvent event)
    {
        focusHelper.handleHoverEvent(this, event);

        return super.onHoverEvent(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Focus is requested on finger-down before the pager starts handling a swipe.
        focusHelper.handleTouchEvent(this, event);

        return super.onTouchEvent(event);
    }


    @Override
    public void setOnClickListener(@Nullable OnClickListener listener)
    {
        super.setOnClickListener(listener);

        focusHelper.updateViewPagerFocusable(this);
    }


}
