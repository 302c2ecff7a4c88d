package com.miraro.connected.view;

import android.content.Context;
import android.util.AttributeSet;

import app.eventbus.Event2;
import app.eventbus.Filter;
import app.events.AppEvent;

import com.cyritro.ui.view.CallbackEditText;

/**
 * Bus filter. On SOFTWARE_KEYBOARD_OPENED it passes the field's current text to the listener, if
 * one is set.
 */
public class CustomEditText extends CallbackEditText implements Filter
{
    /* LISTENERS */
    private OnEnteredListener onEnteredListener;

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void clearListener()
    {
        onEnteredListener = null;
    }

    @Override
    public boolean accept(Event2 event)
    {
        // Events that carry no AppEvent are ignored.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case SOFTWARE_KEYBOARD_OPENED:
                    if (onEnteredListener != null)
                    {
                        onEnteredListener.onEntered(getText().toString());
                    }
                    break;
                default:
                    break;
            }
        }
        // Returns false for every event, including the one it reacts to.
        return false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // The listener is dropped on detach, so a detached field stops calling back. It must be
        // set again after reattaching.
        clearListener();
        setCursorVisible(false);
    }

    public void updateText(String text, boolean fromTextWatcher)
    {
        setTextWithSource(text, fromTextWatcher);
    }

    /**
     * Sets the listener to be invoked once the onEntered callback is called.
     *
     * @param onEnteredListener The callback to respond to onEntered callbacks.
     */
    public void setOnEnteredListener(OnEnteredListener onEnteredListener)
    {
        this.onEnteredListener = onEnteredListener;
    }

    /**
     * Callback interface that receives the current text of the field.
     */
    public interface OnEnteredListener
    {
        /**
         * @param text The current text of the field.
         */
        void onEntered(String text);
    }
}
