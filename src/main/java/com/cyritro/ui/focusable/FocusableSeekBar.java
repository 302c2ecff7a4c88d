/*
 * An AppCompat seek bar that hands its focus handling to a FocusHelper. Focusable follows the XML
 * flag, and touch focus also needs accessibility touch. The constructor also lifts ProgressBar's
 * private height cap through reflection. Drawing, window attach and detach, focus changes, touch
 * and hover follow the same pattern as the other focusable widgets.
 */
package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.lang.reflect.Field;

public class FocusableSeekBar extends AppCompatSeekBar
{

    /**
     * Each instance needs its own helper, because the helper stores this view's flags.
     */
    private FocusHelper focusHelper = new FocusHelper();


    public FocusableSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        focusHelper.initSeekBar(this, attrs);

        // Runs after initSeekBar; the two steps touch unrelated state.
        increaseMaxHeight();
    }


    // Raises ProgressBar's private height limit via reflection
    private void increaseMaxHeight()
    {
        try
        {

            // The private field is looked up on ProgressBar directly, because getDeclaredField
            // does not search superclasses.
            Field field = ProgressBar.class.getDeclaredField("mMaxHeight");

            field.setAccessible(true);

            // Sets the cap to a large pixel value so the bar's height is no longer clamped in
            // practice.
            field.set(this, 8000);

        }
        catch (Exception e)
        {
            // Any failure, such as the field not existing on this platform version, is only
            // logged, and the default cap stays.
            Log.d("ui", "failed to set mMaxHeight in FocusableSeekBar");
        }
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

        // Re-applies the seek bar rule so focusability tracks the current accessibility-touch
        // setting.
        focusHelper.updateSeekBarFocusable(this);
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
        // Focus is requested on finger-down before the seek bar handles the drag.
        focusHelper.handleTouchEvent(this, event);

        return super.onTouchEvent(event);
    }


    @Override
    public void setOnClickListener(@Nullable OnClickListener listener)
    {
        super.setOnClickListener(listener);

        focusHelper.updateSeekBarFocusable(this);
    }


}
