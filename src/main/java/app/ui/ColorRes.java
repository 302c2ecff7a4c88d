package app.ui;

import com.miraro.connected.R;

/**
 * Aliases of the generated R.color values for the picker and seek bar views.
 */
public final class ColorRes {
    public static final int orange        = R.color.orange;
    public static final int pool          = R.color.pool;
    public static final int pickerDivider = R.color.pickerDivider;
}
