package app.ui;

import com.miraro.connected.R;

/**
 * Aliases of the generated R.id values of the number picker layout.
 */
public final class ViewIds {
    public static final int picker          = R.id.picker;
    public static final int pickerValue     = R.id.pickerValue;
    public static final int pickerButtons   = R.id.pickerButtons;
    public static final int incrementButton = R.id.incrementButton;
    public static final int decrementButton = R.id.decrementButton;
}
