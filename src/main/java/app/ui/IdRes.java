/*
 * Holds the view ids of the content layout and the toolbar as constants.
 */
package app.ui;

import com.miraro.connected.R;

public final class IdRes {
    public static final int contentLayoutId = R.id.contentLayout;
    public static final int toolbarId       = R.id.toolbar;
}
