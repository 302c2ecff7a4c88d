package app.ui;

import com.miraro.connected.R;

/**
 * Default screen animations, and the R.id values of the views in the drawer and toolbar layouts.
 */
public final class DefaultAnimIds {
    public static final int enterAnim    = AnimIds.slideForwardEnter;
    public static final int exitAnim     = AnimIds.slideForwardExit;
    public static final int popEnterAnim = AnimIds.slideBackwardEnter;
    public static final int popExitAnim  = AnimIds.slideBackwardExit;
    public static final int noneAnim     = AnimIds.none;

    public static final int drawerLayoutId      = R.id.drawerLayout;
    public static final int drawerContainerId   = R.id.drawerContainer;
    public static final int overflowContainerId = R.id.overflowContainer;
    public static final int overlayContainerId  = R.id.overlayContainer;
    public static final int overlayDimId        = R.id.overlayDim;
    public static final int overlayFocusId      = R.id.overlayFocus;
    public static final int dimViewId           = R.id.dimView;
    public static final int focusTargetId       = R.id.focusTarget;

    public static final int progressImage    = R.id.progressImage;
    public static final int backButton       = R.id.backButton;
    public static final int backgroundLayout = R.id.backgroundLayout;
    public static final int closeButton      = R.id.closeButton;
    public static final int drawerToolbar    = R.id.drawerToolbar;
    public static final int hamburgerButton  = R.id.hamburgerButton;
    public static final int leftLayout       = R.id.leftLayout;
    public static final int leftOptionText   = R.id.leftOptionText;
    public static final int overflowButton   = R.id.overflowButton;
    public static final int rightOptionText  = R.id.rightOptionText;
    public static final int titleText        = R.id.titleText;
}
