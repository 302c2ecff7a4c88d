/*
 * Shows its text underlined by wrapping it in a SpannableString with an UnderlineSpan over its
 * full length. The constructor underlines the text that came from XML, and both setUnderlinedText
 * overloads apply the same span to new text.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyritro.ui.focusable.FocusableTextView;

public class UnderlinedTextView extends FocusableTextView {
    public UnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setUnderlinedText(getText().toString());
    }

    public void setUnderlinedText(int resId) {
        setUnderlinedText(getContext().getString(resId));
    }

    public void setUnderlinedText(CharSequence text) {
        SpannableString content = new SpannableString(text);
        // The span runs from 0 to the text's length, so empty text gets a zero-length span.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        super.setText(content, TextView.BufferType.SPANNABLE);
    }
}
