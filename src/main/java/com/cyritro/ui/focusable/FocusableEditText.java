/*
 * An AppCompat edit text that hands its focus handling to a FocusHelper. The constructor applies
 * the XML flags, every draw pass adds the focus border, and focus changes or a new click listener
 * re-apply the EditText focusability rule. Attaching to and detaching from the window registers
 * and removes the tracker entry and the accessibility delegate.
 */
package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class FocusableEditText extends AppCompatEditText
{

    /**
     * Each instance needs its own helper, because the helper stores this view's flags.
     */
    private FocusHelper focusHelper = new FocusHelper();


    public FocusableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        focusHelper.initEditText(this, attrs);
    }


    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // With both flags off, no outline is drawn at all, not even the tracker's debug outline.
        if (focusHelper.isFocusableAllowed() || focusHelper.isTouchFocusAllowed())
        {
            // When a child holds the focus, the border goes underneath the content
            if (focusHelper.hasOtherFocus(this))
            {
                // In this branch a descendant holds focus, so drawFocusBorder can only draw the
                // debug outline, not the green border.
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

        focusHelper.updateEditTextFocusable(this);
    }


    @Override
    public boolean onHoverEvent(MotionEvent event)
    {
        // Focus is requested before the default handling, whose result is returned unchanged.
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
        // Re-applies the rule after the listener is set; for an EditText the rule ignores the
        // listener itself.
        super.setOnClickListener(listener);

        focusHelper.updateEditTextFocusable(this);
    }


}
