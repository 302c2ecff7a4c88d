package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * Nested scroll view with the same focus border and accessibility handling as the other Focusable
 * views; it takes focus itself only when it can scroll and holds no focusable child.
 */
public class FocusableScrollView extends NestedScrollView
{

    private FocusHelper focusHelper = new FocusHelper();


    public FocusableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Reads the focus attributes, makes the view focusable only while it can scroll and holds
        // no focusable child, and re-checks that after the first layout.
        focusHelper.initScrollView(this, attrs);
    }


    public FocusableScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Same setup as the two-argument constructor, so a styled instance follows the same focus
        // rules.
        focusHelper.initScrollView(this, attrs);
    }


    @Override
    protected void dispatchDraw(@NonNull Canvas canvas)
    {
        if (focusHelper.isFocusableAllowed() || focusHelper.isTouchFocusAllowed())
        {
            // When a child holds the focus, the border goes underneath the content
            if (focusHelper.hasOtherFocus(this))
            {
                // Drawn first so the focused child paints over the border.
                focusHelper.drawFocusBorder(this, canvas);

                super.dispatchDraw(canvas);
            }
            else
            {
                super.dispatchDraw(canvas);


                // Drawn last so the border sits over the content.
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

        // Scroll view rule: focusable only while it can scroll and no child can take focus.
        focusHelper.updateScrollViewFocusable(this);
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

        // Reapplies the scroll view rule, which ignores click listeners.
        focusHelper.updateScrollViewFocusable(this);
    }


}
