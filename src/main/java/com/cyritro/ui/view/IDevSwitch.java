/*
 * Tints the switch's thumb and track with separate colors for checked and unchecked, read from XML
 * attributes. Any color not given falls back to a palette color: foreground for the thumb, accent
 * for the checked track and inactive for the unchecked track.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.ColorIds;
import app.ui.StyleableRes;
import app.ui.util.ViewUtils;

import com.cyritro.ui.focusable.FocusableSwitch;

public class IDevSwitch extends FocusableSwitch
{


    public IDevSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyTint(attrs);
    }


    private void applyTint(AttributeSet attrs)
    {
        // With no XML attributes the drawables keep their default tint.
        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.idevSwitch);
            int thumbOnTint = a.getColor(StyleableRes.idevSwitchThumbOnColor, ViewUtils.getColorCompat(getContext(), ColorIds.foreground));
            int thumbOffTint = a.getColor(StyleableRes.idevSwitchThumbOffColor, ViewUtils.getColorCompat(getContext(), ColorIds.foreground));

            int trackOnTint = a.getColor(StyleableRes.idevSwitchTrackOnColor, ViewUtils.getColorCompat(getContext(), ColorIds.accent));
            int trackOffTint = a.getColor(StyleableRes.idevSwitchTrackOffColor, ViewUtils.getColorCompat(getContext(), ColorIds.inactive));
            // Recycled once all colors are read; the TypedArray must not be used after this.
            a.recycle();

            int[][] state = new int[2][];
            state[0] = new int[]{android.R.attr.state_checked};
            // The negative attribute id matches the unchecked state. The first matching row wins,
            // so row order pairs each color with its state.
            state[1] = new int[]{-android.R.attr.state_checked};

            ColorStateList thumbColors = new ColorStateList(state, new int[]{thumbOnTint, thumbOffTint});
            ColorStateList trackColors = new ColorStateList(state, new int[]{trackOnTint, trackOffTint});

            DrawableCompat.setTintList(DrawableCompat.wrap(getThumbDrawable()), thumbColors);
            DrawableCompat.setTintList(DrawableCompat.wrap(getTrackDrawable()), trackColors);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        super.setOnCheckedChangeListener(listener);
    }
}
