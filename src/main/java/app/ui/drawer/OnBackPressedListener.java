package app.ui.drawer;

/**
 * Derivatives are notified when the back button of the navigator {@link android.app.Activity} is pressed
 * and the {@link app.screen.ScreenManager} cannot perform any more actions on the backstack.
 */

public interface OnBackPressedListener {

    /**
     * Called when the back button of the underlying navigator activity is pressed
     */
    void onBackPressed();

}
