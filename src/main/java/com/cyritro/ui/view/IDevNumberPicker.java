package com.cyritro.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.ui.ColorIds;
import app.ui.StyleableRes;
import app.ui.util.ViewUtils;

import com.cyritro.ui.focusable.NumberPickerView;

/**
 * Number picker configured from XML attributes. Its input field is restyled as it is added.
 */
public class IDevNumberPicker extends NumberPickerView
{


    public IDevNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyAttributes(attrs);
    }


    private void applyAttributes(AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.numberPicker);

            // get the min value from the xml
            int defaultMin = 0;
            // The range attributes are read as floats and truncated, so 7.9 becomes 7.
            int minval = (int) a.getFloat(StyleableRes.numberPickerMinValue, defaultMin);

            // get the max value from the xml
            int defaultMax = 100;
            int maxval = (int) a.getFloat(StyleableRes.numberPickerMaxValue, defaultMax);

            int defaultVal = 0;
            int value = (int) a.getFloat(StyleableRes.numberPickerValue, defaultVal);

            // now get the resource id of the display values array
            int displayedValueid = a.getResourceId(StyleableRes.numberPickerDisplayedValues, 0);
            String[] displayedValues = null;
            if (displayedValueid != 0)
            {
                displayedValues = getResources().getStringArray(displayedValueid);
            }

            // Wrapping stays on when the attribute is absent.
            boolean wrapWheel = a.getBoolean(StyleableRes.numberPickerWrapSelectorWheel, true);

            // When a displayed-values array is present, the XML min and max are not applied at
            // all.
            if (displayedValues != null)
            {
                // set the displayed values first, as this will change min/max values
                setDisplayedValues(displayedValues);
            }
            else
            {
                // now set the min/max
                setMinValue(minval);
                setMaxValue(maxval);
            }

            // now the current value (has to be done after displayed values are set)
            setValue(value);

            // now wrap selector wheel
            setWrapSelectorWheel(wrapWheel);

            // set the divider color
            setDividerColor(a.getColor(StyleableRes.numberPickerDividerColor, ViewUtils.getColorCompat(getContext(), ColorIds.divider)));
            // Recycled only after every attribute has been read; a must not be used after this.
            a.recycle();

        }
    }


    // style the edittext box
    private void styleEditText(View v)
    {
        // now toggle the color of the text
        if (v instanceof EditText)
        {
            ((EditText) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            ((EditText) v).setTextColor(ContextCompat.getColor(getContext(), ColorIds.foreground));
        }

    }


    /**
     * All three overloads style the child after super adds it, so the input field is styled
     * whichever overload adds it.
     */
    @Override
    public void addView(View child)
    {
        super.addView(child);

        styleEditText(child);
    }


    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        styleEditText(child);
    }


    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        super.addView(child, params);

        styleEditText(child);
    }


}
