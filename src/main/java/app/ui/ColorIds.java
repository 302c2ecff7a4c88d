package app.ui;

import com.miraro.connected.R;

/**
 * Aliases of the generated R.color values for the framework's views.
 */
public final class ColorIds {
    public static final int accent            = R.color.accent;
    public static final int defaultBackground = R.color.defaultBackground;
    public static final int defaultText       = R.color.defaultText;
    public static final int disabledText      = R.color.disabledText;
    public static final int divider           = R.color.divider;
    public static final int foreground        = R.color.foreground;
    public static final int inactive          = R.color.inactive;
}
