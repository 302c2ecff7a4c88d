package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with the same focus, border and accessibility handling as the other Focusable views.
 */
public class FocusableImageView extends AppCompatImageView
{

    private FocusHelper focusHelper = new FocusHelper();


    public FocusableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Reads the focus attributes, sets focusability from click listeners and accessibility
        // touch, and clears the will-not-draw flag.
        focusHelper.initView(this, attrs);
    }


    public FocusableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Same setup as the two-argument constructor, so a styled instance follows the same focus
        // rules.
        focusHelper.initView(this, attrs);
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

        // Focusability is recomputed on each focus change because the accessibility touch setting
        // is read fresh every time.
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

        // Adding or removing a click listener changes whether the view may be focusable.
        focusHelper.updateFocusable(this);
    }


}
