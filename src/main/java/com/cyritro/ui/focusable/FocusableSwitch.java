/*
 * A SwitchCompat that uses the FocusHelper's general view rule: it is focusable when allowed and
 * either clickable or accessibility touch is on, and focusable in touch mode only with
 * accessibility touch. The constructor applies the XML flags, and draw passes add the focus
 * border. Focus changes and a new click listener re-apply the rule, and window attach and detach
 * manage the tracker and accessibility delegate.
 */
package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

public class FocusableSwitch extends SwitchCompat
{

    /**
     * Each instance needs its own helper, because the helper stores this view's flags.
     */
    private FocusHelper focusHelper = new FocusHelper();


    public FocusableSwitch(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        focusHelper.initView(this, attrs);
    }


    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if (focusHelper.isFocusableAllowed() || focusHelper.isTouchFocusAllowed())
        {

            // When a child holds the focus, the border goes underneath the content
            if (focusHelper.hasOtherFocus(this))
            {
                // A descendant holds focus here, so only the debug outline can be drawn.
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
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        focusHelper.attachAccessibility(this);
    }


    @Override
    protected void onDetachedFromWindow()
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
        focusHelper.updateFocusable(this);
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
        focusHelper.handleTouchEvent(this, event);

        return super.onTouchEvent(event);
    }


    @Override
    public void setOnClickListener(@Nullable OnClickListener listener)
    {
        super.setOnClickListener(listener);

        // Setting a listener also makes the view clickable, so re-running the rule can turn
        // focusability on.
        focusHelper.updateFocusable(this);
    }


}
