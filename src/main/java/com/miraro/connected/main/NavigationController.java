/*
 * Single access point for screen navigation: a lazily created singleton that captures the main
 * activity's DrawerNavigator on first use and forwards each call to it, choosing the Transition
 * for the caller. Methods that take a fragment return without doing anything when it is null. The
 * captured navigator is never refreshed, so the first getInstance call must come after the main
 * activity exists and has its navigator.
 */
package com.miraro.connected.main;

import app.ui.drawer.DrawerNavigator;
import app.screen.BaseScreen;
import app.screen.Transition;

public class NavigationController {

    private static NavigationController instance;
    /**
     * Held for the life of the singleton; only getCurrentFragment reads the navigator from the
     * activity again on each call.
     */
    private final DrawerNavigator router;

    private NavigationController() {
        router = ActivityMain.getInstance().getNavigator();
    }

    public static NavigationController getInstance() {
        if (instance == null) {
            instance = new NavigationController();
        }

        return instance;
    }

    public void pushFragment(BaseScreen fragment) {
        if (fragment == null) {
            return;
        }

        router.showFragment(fragment);
    }

    public void showFragmentIf(BaseScreen fragment, boolean condition) {
        if (fragment == null) {
            return;
        }

        router.showFragmentIf(fragment, condition);
    }

    public void resetTimers() {
        router.resetTimers();
    }

    public void closeDrawer() {
        router.closeDrawer();
    }

    public void hideOverlay() {
        router.hideOverlay();
    }

    public void showDim() {
        router.showDim();
    }

    public void hideDim() {
        router.hideDim();
    }

    public BaseScreen findFragmentByTag(String fragmentTag) {
        return router.getMainFragmentManager().findScreen(fragmentTag);
    }

    public BaseScreen getCurrentFragment() {
        return ActivityMain.getInstance().getNavigator().getCurrentFragment();
    }

    public boolean hasBackStack() {
        // True only when more than one screen is stacked; for example, a count of 1 (just the
        // root) gives false.
        return router.getMainFragmentManager().getScreenCount() > 1;
    }

    public void showFragmentOverlap(BaseScreen fragment){
        if (fragment == null) {
            return;
        }

        // The overlap methods push and pop with the OVERLAP transitions; the slide methods further
        // down use the SLIDE ones.
        router.pushFragment(Transition.OVERLAP_FORWARD, fragment);
    }

    public void popOverlapFragment(){
        router.popFragment(Transition.OVERLAP_BACKWARD);
    }

    public void popOverlapCount(int count) {
        router.popFragments(count, Transition.OVERLAP_BACKWARD);
    }

    public void popOverlapToTag(String tag){
        router.popToFragment(tag, Transition.OVERLAP_BACKWARD);
    }

    public void returnToHome() {
        // The call is ignored when the navigator cannot act. Otherwise it pops back to the entry
        // named after FragmentHome's class name and then refreshes the main fragment.
        if (router.canPerformAction()) {
            router.getMainFragmentManager().popToNameTransition(FragmentHome.class.getName(), Transition.OVERLAP_BACKWARD);
            router.refreshMainFragment();
        }
    }

    public boolean popIfPresent(String tag){
        // Returns the navigator's boolean unchanged.
        return router.popIfPresent(tag, Transition.OVERLAP_BACKWARD);
    }

    public void removeFragmentByTag(String tag) {
        router.removeFragmentByTag(tag, Transition.OVERLAP_BACKWARD);
    }

    public void slideBackward() {
        router.popFragment(Transition.SLIDE_BACKWARD);
    }

    public void showFragmentSlideBack(BaseScreen fragment) {
        if (fragment == null) {
            return;
        }

        // Unlike addFragmentSlideForward and showFragmentSlideUp, which push, both
        // showFragmentSlideBack and showFragmentSlideForward go through replaceThrottled.
        router.replaceThrottled(Transition.SLIDE_BACKWARD, fragment);
    }

    public void slideDown() {
        router.popFragment(Transition.SLIDE_DOWN);
    }

    public void showFragmentSlideForward(BaseScreen fragment) {
        if (fragment == null) {
            return;
        }

        router.replaceThrottled(Transition.SLIDE_FORWARD, fragment);
    }

    public void addFragmentSlideForward(BaseScreen fragment) {
        if (fragment == null) {
            return;
        }

        router.pushFragment(Transition.SLIDE_FORWARD, fragment);
    }

    public void showFragmentSlideUp(BaseScreen fragment) {
        if (fragment == null) {
            return;
        }

        router.pushFragment(Transition.SLIDE_UP, fragment);
    }

    public void replaceRootFragment(BaseScreen fragment) {
        if (fragment == null) {
            return;
        }

        router.navigateToRoot(fragment);
    }

}
