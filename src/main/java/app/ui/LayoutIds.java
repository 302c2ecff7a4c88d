package app.ui;

import com.miraro.connected.R;

/**
 * Aliases of the generated R.layout values for the framework's own layouts.
 */
public final class LayoutIds {
    public static final int mainLayout       = R.layout.main_layout;
    public static final int simpleScreen     = R.layout.simple_screen;
    public static final int numberPickerView = R.layout.number_picker_view;
    public static final int progressBar      = R.layout.progress_bar;
    public static final int toolbarLayout    = R.layout.toolbar_layout;
}
