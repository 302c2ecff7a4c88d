/*
 * Edit text that reacts to event-bus events: on SOFTWARE_KEYBOARD_OPENED it hands its current text
 * to the registered listener, which uses the OnEnteredListener interface from CustomEditText.
 * accept returns false on every path, whatever the event. Detaching from the window drops the
 * listener and hides the cursor, so later keyboard events reach no listener until
 * setOnEnteredListener is called again.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import app.eventbus.Event2;
import app.eventbus.Filter;
import app.events.AppEvent;

import com.cyritro.ui.view.CallbackEditText;

public class CustomInputLayoutEditText extends CallbackEditText implements Filter
{

    /* LISTENERS */
    private CustomEditText.OnEnteredListener onEnteredListener;

    public CustomInputLayoutEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void clearListener()
    {
        onEnteredListener = null;
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    @Override
    public boolean accept(Event2 event)
    {
        // Events that yield no AppEvent give null here and are ignored.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case SOFTWARE_KEYBOARD_OPENED:
                    if (onEnteredListener != null)
                    {
                        // The listener receives a String copy of the current text, not the
                        // editable itself.
                        onEnteredListener.onEntered(getText().toString());
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Clearing the listener on detach means the view no longer holds a reference to it after
        // leaving the window.
        clearListener();
        setCursorVisible(false);
    }

    /**
     * Sets the listener to be invoked once the onEntered callback is called.
     * @param onEnteredListener The callback to respond to onEntered callbacks.
     */
    public void setOnEnteredListener(CustomEditText.OnEnteredListener onEnteredListener)
    {
        this.onEnteredListener = onEnteredListener;
    }

}
