/*
 * Measures the soft keyboard by keeping an invisible, zero-width popup open over the main
 * activity's content, with a window that resizes when the keyboard appears. On every global layout
 * of the popup's content, it compares the display height with the bottom of the visible frame. It
 * then posts SOFTWARE_KEYBOARD_OPENED or SOFTWARE_KEYBOARD_CLOSED on the EventBus with that height
 * and the current orientation. Nothing is measured until show has put the popup on screen.
 */
package com.miraro.connected.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.events.AppEvent;
import app.eventbus.EventBus;
import c.i.a.async.TaskManager;

import com.miraro.connected.R;

public class KeyboardHeightPopup extends PopupWindow {

    private final View keyboardHeightView;
    private final View anchorView;
    /**
     * Last non-zero height seen in each orientation; a closed keyboard leaves both unchanged.
     */
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;

    KeyboardHeightPopup(Context context) {
        super(context);

        keyboardHeightView = View.inflate(ActivityMain.getContext(), R.layout.keyboard_height_manager, null);
        setContentView(keyboardHeightView);

        // ADJUST_RESIZE shrinks the popup's window to the space above the keyboard, which is what
        // makes the keyboard height readable from the visible frame.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        anchorView = ActivityMain.getInstance().findViewById(android.R.id.content);

        // Zero width keeps the popup from covering anything, while full height lets the bottom of
        // its visible frame follow the top of the keyboard.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // The listener fires on every layout pass, so an event is posted each time, even when the
        // height has not changed.
        keyboardHeightView.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutChanged);
    }

    private int getOrientation(){
        return ActivityMain.getInstance().getResources().getConfiguration().orientation;
    }

    private void updateKeyboardHeight(){
        Point displaySize = new Point();
        ActivityMain.getInstance().getWindowManager().getDefaultDisplay().getSize(displaySize);

        Rect visibleFrame = new Rect();
        keyboardHeightView.getWindowVisibleDisplayFrame(visibleFrame);

        int orientation = getOrientation();
        // For example, a display 2000 pixels high with a visible frame ending at 1200 gives a
        // keyboard height of 800; a frame ending at 2000 gives 0, which is treated as closed.
        int keyboardHeight = displaySize.y - visibleFrame.bottom;

        if (keyboardHeight == 0) {
            //Keyboard is closed
            notifyKeyboardState(keyboardHeight, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //Keyboard is opened in portrait mode
            portraitKeyboardHeight = keyboardHeight;
            notifyKeyboardState(keyboardHeight, orientation);
        } else {
            //Keyboard is opened in landscape mode
            landscapeKeyboardHeight = keyboardHeight;
            notifyKeyboardState(keyboardHeight, orientation);
        }
    }

    private void onLayoutChanged() {
        if (keyboardHeightView != null) {
            updateKeyboardHeight();
        }
    }

    private void notifyKeyboardState(int keyboardHeight, int orientation){
        // The orientation argument is the Configuration ORIENTATION value read at measurement
        // time.
        if (keyboardHeight == 0) {
            EventBus.getInstance().postWithArgs(AppEvent.SOFTWARE_KEYBOARD_CLOSED, keyboardHeight, orientation);
        } else {
            EventBus.getInstance().postWithArgs(AppEvent.SOFTWARE_KEYBOARD_OPENED, keyboardHeight, orientation);
        }
    }

    public void show() {

        // showAtLocation needs the anchor's window token, so the attempt runs on the main handler
        // and waits for the activity's content to be attached.
        TaskManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Retry until the anchor view is attached to a window
                if (!isShowing() && anchorView.getWindowToken() != null) {
                    // A transparent background keeps the popup itself from being drawn.
                    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
                } else {
                    TaskManager.getMainHandler().postDelayed(this, 100);
                }
            }
        });
    }

    public void hide() {
        dismiss();
    }

}
