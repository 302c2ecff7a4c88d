/*
 * Extends the AppCompat toolbar so that any AppCompatImageButton added through one of the three
 * overridden addView overloads is made unfocusable and hidden from accessibility services; other
 * children are added unchanged.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;

public class IDevToolbar extends androidx.appcompat.widget.Toolbar {

    public IDevToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void makeImageButtonsUnfocusable(View v) {
        if ((v instanceof AppCompatImageButton)) {
            // keep image buttons out of focus and accessibility traversal
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
            v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    @Override
    public void addView(View child) {
        // The child is adjusted after super.addView has attached it, the same way in each
        // overload.
        super.addView(child);
        makeImageButtonsUnfocusable(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        makeImageButtonsUnfocusable(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        makeImageButtonsUnfocusable(child);
    }
}
