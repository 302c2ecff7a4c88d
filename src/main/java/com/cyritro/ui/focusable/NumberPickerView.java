/*
 * A composite number picker that inflates a layout holding a NumberPicker, a value description and
 * plus/minus buttons. The buttons are shown only outside touch mode or when accessibility touch is
 * on. They step the value through setValue, which wraps the value and calls the stored listener
 * itself. The view is registered with the tracker while it is attached to a window.
 */
package com.cyritro.ui.focusable;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.ui.ColorRes;
import app.ui.LayoutIds;
import app.ui.StringIdRes;
import app.ui.ViewIds;
import app.ui.util.ViewUtils;
import com.cyritro.ui.view.ViewTracker;

import java.lang.reflect.Field;

public class NumberPickerView extends LinearLayout
{

    /**
     * Kept so setValue can report button-driven changes, because NumberPicker.setValue does not
     * call the listener itself.
     */
    private NumberPicker.OnValueChangeListener valueChangeListener = null;


    public NumberPickerView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }


    private void initView()
    {
        // The inflated layout must contain every id looked up below; each lookup happens again on
        // each call.
        inflate(getContext(), LayoutIds.numberPickerView, this);

        setupButtons();

        updateButtonVisibility();

        setDividerColor(ViewUtils.getColorCompat(getContext(), ColorRes.pickerDivider));
    }


    /**
     * Runs only during construction; later touch-mode or accessibility changes do not update the
     * buttons.
     */
    private void updateButtonVisibility()
    {
        ((LinearLayout) findViewById(ViewIds.pickerButtons)).setVisibility(isInTouchMode() && !ViewUtils.isAccessibilityTouchEnabled(getContext()) ? GONE : VISIBLE);
    }


    private void setupButtons()
    {
        final NumberPicker picker = findViewById(ViewIds.picker);

        final RelativeLayout description = findViewById(ViewIds.pickerValue);

        // Built from the value at setup time and refreshed only by the two button handlers below.
        description.setContentDescription(ViewUtils.getStringRes(getContext(), StringIdRes.pickerValueLabel) + ": " + picker.getValue());

        RelativeLayout plusButton = findViewById(ViewIds.incrementButton);

        plusButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Goes through setValue so wrapping and the listener apply; for example, at a max
                // of 9 with wrapping on, pressing plus gives 10, which wraps to the minimum.
                setValue(picker.getValue() + 1);

                description.setContentDescription(ViewUtils.getStringRes(getContext(), StringIdRes.pickerValueLabel) + ": " + picker.getValue());
            }

        });

        RelativeLayout minusButton = findViewById(ViewIds.decrementButton);

        minusButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                setValue(picker.getValue() - 1);

                description.setContentDescription(ViewUtils.getStringRes(getContext(), StringIdRes.pickerValueLabel) + ": " + picker.getValue());
            }

        });
    }


    public int getValue()
    {
        return ((NumberPicker) findViewById(ViewIds.picker)).getValue();
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        ViewTracker.getInstance().register(this);
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        ViewTracker.getInstance().unregister(this);
    }


    /**
     * Resets the range to 0..length-1, so each value indexes one label; for example, 3 labels give
     * values 0 to 2.
     */
    public void setDisplayedValues(String[] displayValues)
    {
        NumberPicker picker = findViewById(ViewIds.picker);

        picker.setDisplayedValues(displayValues);

        picker.setMinValue(0);

        picker.setMaxValue(displayValues.length - 1);
    }


    public void setDividerColor(int color)
    {
        NumberPicker picker = findViewById(ViewIds.picker);

        // The divider drawable is a private field, so it is replaced via reflection
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        // The field is matched by name; if none matches, the default divider stays, and a failing
        // set is ignored as well.
        for (Field pf : pickerFields)
        {
            if (pf.getName().equals("mSelectionDivider"))
            {
                pf.setAccessible(true);
                try
                {
                    pf.set(picker, new ColorDrawable(color));
                }
                catch (Exception ignored)
                {
                }
                break;
            }
        }
    }


    public void setMaxValue(int maxValue)
    {
        ((NumberPicker) findViewById(ViewIds.picker)).setMaxValue(maxValue);
    }


    public void setMinValue(int minValue)
    {
        ((NumberPicker) findViewById(ViewIds.picker)).setMinValue(minValue);
    }


    /**
     * Also installed on the picker, so wheel scrolls are reported by the picker and button presses
     * by setValue.
     */
    public void setOnValueChangedListener(NumberPicker.OnValueChangeListener onValueChangedListener)
    {
        valueChangeListener = onValueChangedListener;

        ((NumberPicker) findViewById(ViewIds.picker)).setOnValueChangedListener(valueChangeListener);
    }


    @RequiresApi (api = 29)
    public void setSelectionDividerHeight(int height)
    {
        ((NumberPicker) findViewById(ViewIds.picker)).setSelectionDividerHeight(height);
    }


    /**
     * Wraps only when wrapping is on: with a range of 0..9, -1 becomes 9 and 10 becomes 0. With
     * wrapping off, the value goes to NumberPicker.setValue unchanged.
     */
    public void setValue(int value)
    {
        NumberPicker picker = findViewById(ViewIds.picker);

        boolean shouldWrap = picker.getWrapSelectorWheel();

        int oldValue = picker.getValue();

        if (shouldWrap)
        {

            if (value < picker.getMinValue())
            {
                value = picker.getMaxValue();
            }
            else if (value > picker.getMaxValue())
            {
                value = picker.getMinValue();
            }
        }

        picker.setValue(value);

        if (valueChangeListener != null)
        {
            // Called on every setValue call, even when the value did not change; the new value is
            // read back after the picker applied its own range rules.
            valueChangeListener.onValueChange(picker, oldValue, picker.getValue());
        }
    }


    public void setWrapSelectorWheel(boolean wrapSelectorWheel)
    {
        ((NumberPicker) findViewById(ViewIds.picker)).setWrapSelectorWheel(wrapSelectorWheel);
    }


}
