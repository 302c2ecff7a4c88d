/*
 * Seek bar that, on construction, swaps its thumb for the seekbar_thumb_outline drawable. All
 * other behavior comes from ValueSeekBar.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;

public class IDevOutlineSeekBar extends ValueSeekBar
{

    public IDevOutlineSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOutlineThumb();
    }

    private void setOutlineThumb()
    {
        setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_outline));
    }
}
