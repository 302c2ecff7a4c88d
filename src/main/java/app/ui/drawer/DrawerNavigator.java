/*
 * Drives navigation for one host activity. Pushes, pops and replaces go to the host's main
 * ScreenManager, while the drawer, overlay, overflow and dim views are found by id on the activity
 * at each call. The host is held weakly and supplies the activity, the screen managers by tag and
 * the dim listener. Push-like calls pass through throttleAction and pops through canPerformAction;
 * the two share a pair of timestamps that hold actions off for 200 ms after one another. The
 * animating flag records an overflow slide-out in progress, and the navigator must be built after
 * the content view is set.
 */
package app.ui.drawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.screen.BaseScreen;
import app.screen.ScreenManager;
import app.screen.ScreenTransition;
import app.screen.SimpleScreen;
import app.ui.AnimIds;
import app.ui.DefaultAnimIds;
import app.ui.util.ViewUtils;

/**
 * Performs the screen transactions of a {@link NavHost}: pushing, popping and replacing screens
 * on the main container, opening, closing and locking the drawer, and showing or hiding
 * the overlay and the overflow containers.
 */

public class DrawerNavigator {

    /**
     * Called by handleBackPress when the top main screen does not handle back. While this is null,
     * handleBackPress returns true so the activity's default back runs.
     */
    private OnBackPressedListener backListener;
    /**
     * Written only when throttleAction accepts a push, show, replace or root change.
     * canPerformAction reads it, so a pop is refused for 200 ms after such a change.
     */
    private long lastActionTime = 0;
    /**
     * Written when canPerformAction lets a pop through. throttleAction also requires it to be over
     * 200 ms old: a pop at t=1000 blocks a push at t=1150 but allows one at t=1250.
     */
    private long lastTapTime = 0;
    /**
     * Set on each frame of the overflow slide-out and cleared when it ends. handleBackPress
     * swallows back while it is true.
     */
    private boolean animating = false;

    private final WeakReference<NavHost> hostRef;

    DrawerNavigator(NavHost host) {
        hostRef = new WeakReference<>(host);

        // Does nothing unless the overflow container sits exactly at y=0. The four calls after it
        // block focus and hide the overlay, drawer, overflow and focus target containers from
        // accessibility until something opens them.
        animateOverflowOut();
        makeInaccessible(DefaultAnimIds.overlayContainerId);
        makeInaccessible(DefaultAnimIds.drawerContainerId);
        makeInaccessible(DefaultAnimIds.overflowContainerId);
        makeInaccessible(DefaultAnimIds.focusTargetId);
    }

    /**
     * Prepares for an incoming screen: applies its orientation and soft-input mode, then hides the
     * keyboard of the screen still on top, since the push or replace happens only after this
     * returns.
     */
    private void refreshAndLock(BaseScreen fragment) {
        updateOrientation(fragment);
        updateFocusState(fragment);

        View view = null;
        if(getCurrentFragment() != null) view = getCurrentFragment().getContentView();
        ViewUtils.hideKeyboard(view);
        // The focus target is blocked now and reopened 500 ms later on the main thread. Passing
        // false to setViewFocusable only restores focusability; it does not move focus there.
        makeInaccessible(DefaultAnimIds.focusTargetId);

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                setViewFocusable(DefaultAnimIds.focusTargetId, false);
            }
        }, 500);
    }

    private void focusView(int resId) {
        setViewFocusable(resId, true);
    }

    /**
     * The id must name a ViewGroup because of the cast; an id with no view on screen is a no-op.
     * It undoes makeInaccessible and requests focus only when focusable is true.
     */
    private void setViewFocusable(int resId, boolean focusable) {
        ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(resId);
        if (viewGroup != null) {
            viewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            viewGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

            if (focusable) {
                ViewUtils.focusView(viewGroup);
            }
        }
    }

    /**
     * Accepts only when both timestamps are over 200 ms old, then records the acceptance. An
     * accepted push at t=1000 makes a second push at t=1100 return false, while one at t=1201
     * passes.
     */
    private boolean throttleAction() {
        long current = Calendar.getInstance().getTimeInMillis();
        if (current - lastActionTime > 200 &&
                current - lastTapTime > 200) {
            lastActionTime = current;
            return true;
        }
        return false;
    }

    /**
     * These three tags must match the ones NavDelegate.setupFragments registers. Each lookup
     * returns null when the activity had no container view for that manager.
     */
    private ScreenManager getNavigationDrawerFragment() {
        return hostRef.get().findFragment("NavigationDrawerFragment");
    }

    private ScreenManager getNotificationDrawerFragment() {
        return hostRef.get().findFragment("NotificationDrawerFragment");
    }

    private ScreenManager getOverflowFragment() {
        return hostRef.get().findFragment("OverflowFragmentManager");
    }

    /**
     * The drawer is closed before locking, and LOCK_MODE_LOCKED_CLOSED then keeps swipes from
     * reopening it until unlockDrawer runs.
     */
    public void lockDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        }
        DrawerLayout mDrawerLayout = getActivity().findViewById(DefaultAnimIds.drawerLayoutId);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    // The toolbar, the screen managers and the screens reach the members above under these names.
    public void disableDrawer() {
        lockDrawer();
    }

    public void enableDrawer() {
        unlockDrawer();
    }

    public void setDrawerScreen(BaseScreen fragment) {
        updateDrawerFragment(fragment);
    }

    public void setOverflowMenuScreen(BaseScreen fragment) {
        updateOverflowFragment(fragment);
    }

    /**
     * The overflow menu screens live in the overlay container: back goes to them while the overlay
     * is visible, and they close it when done.
     */
    public void openOverflowMenu() {
        showOverlay();
    }

    /**
     * The dim view blocks input while a screen transition runs.
     */
    public void onTransitionStarted() {
        showDim();
    }

    public void onTransitionFinished() {
        hideDim();
    }

    public void refresh() {
        refreshMainFragment();
    }

    /**
     * The splash and the setup screens have no drawer.
     */
    public void prepareForSplash() {
        lockDrawer();
    }

    public void onRemoving() {
        lockDrawer();
    }

    public ScreenManager getMainFragmentManager() {
        return hostRef.get().getMainFragment();
    }

    /**
     * Returns true only when back reaches the top main screen, that screen does not handle it, and
     * no listener is set. The first matching case consumes the press: drawer, then overlay, then
     * overflow, then overflow animating, then main transition. The two empty branches deliberately
     * swallow back, so a press during the overflow slide or a screen transition returns false and
     * does nothing.
     */
    public boolean handleBackPress() {

        // we check first whether the drawer is open
        if (isDrawerOpen()) {
            getDrawerFragment().handleBack();
        }

        // we handle the overlay drawer
        else if (isOverlayVisible()) {
            getOverflowTopFragment().handleBack();
        }

        // then we handle the notification fragment while the overflow is shown
        else if (isOverflowShown()) {
            getNotificationFragment().handleBack();
        }

        // if the overflow is animating, we do not want to do anything
        else if (isOverflowAnimating()) {

        }

        // if we are transitioning, we do not want to do anything
        else if (isTopFragmentBusy()) {

        }

        // And finally, we handle the fragment on top of the mainlayout fragmentmanager
        // to navigate further back. If no back action is done, we perform backlistener actions.
        else if (!getCurrentFragment().handleBack()) {
            // A listener that is set takes the press, so false is returned and the activity does
            // not finish.
            if (backListener != null) {
                backListener.onBackPressed();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after pops because the top screen changed: the new top re-registers its toolbar
     * listener, its orientation and soft-input mode apply, and its keyboard is hidden.
     */
    public void refreshMainFragment() {
        BaseScreen fragment = getCurrentFragment();
        fragment.registerToolbarListener();

        updateOrientation(fragment);
        updateFocusState(fragment);

        ViewUtils.hideKeyboard(fragment.getContentView());
    }

    public void openDrawer() {
        DrawerLayout mDrawerLayout = getActivity().findViewById(DefaultAnimIds.drawerLayoutId);
        if (mDrawerLayout != null) {
            // The drawer container must be a FrameLayout for this cast. focusView then undoes the
            // blocking that closeDrawer or the constructor applied.
            mDrawerLayout.openDrawer((FrameLayout) getActivity().findViewById(DefaultAnimIds.drawerContainerId));
            focusView(DefaultAnimIds.drawerContainerId);
        }
    }

    /**
     * The overlay and dim views must both exist, since neither is null-checked. The top screen's
     * focus is saved here so hideOverlay can restore it. Focus moves into the overlay only when
     * the fade-in ends, and a tap on the dim closes the overlay.
     */
    public void showOverlay() {
        final FrameLayout layout = getActivity().findViewById(DefaultAnimIds.overlayContainerId);
        final View dim = getActivity().findViewById(DefaultAnimIds.overlayDimId);

        Animation animIn = AnimationUtils.loadAnimation(getActivity(), AnimIds.fadeIn);

        getCurrentFragment().saveFocus();

        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView(DefaultAnimIds.overlayContainerId);
                // The overlay focus id stays blocked while the overlay is shown; hideOverlay
                // reopens it.
                makeInaccessible(DefaultAnimIds.overlayFocusId);
            }
        });

        layout.startAnimation(animIn);
        layout.setVisibility(View.VISIBLE);
        dim.setVisibility(View.VISIBLE);

        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay();
            }
        });
    }

    /**
     * Each pop is gated by canPerformAction and followed by refreshMainFragment, so the toolbar
     * and screen settings follow the new top.
     */
    public void popFragments(int popCount, ScreenTransition transition) {
        if (canPerformAction()) {
            getMainFragmentManager().popScreensWithTransition(popCount, transition);
            refreshMainFragment();
        }
    }

    public void popFragment(ScreenTransition transition) {
        if (canPerformAction()) {
            getMainFragmentManager().popScreenWithTransition(transition);
            refreshMainFragment();
        }
    }

    public void popToFragment(String tag, ScreenTransition transition) {
        if (canPerformAction()) {
            getMainFragmentManager().popToNameTransition(tag, transition);
            refreshMainFragment();
        }
    }

    /**
     * Returns true whenever the tag is on the stack, even when the pop inside popToFragment was
     * refused by the 200 ms gate.
     */
    public boolean popIfPresent(String tag, ScreenTransition transition) {
        BaseScreen fragment = getMainFragmentManager().findScreen(tag);

        if (fragment == null) {
            return false;
        }

        popToFragment(tag, transition);
        return true;
    }

    /**
     * Unlike the pops, this removal has no time gate and no refresh of the top screen.
     */
    public void removeFragmentByTag(String tag, ScreenTransition transition) {
        getMainFragmentManager().removeByNameWithTransition(tag, transition);
    }

    public void replaceThrottled(ScreenTransition transition, BaseScreen fragment) {
        if (throttleAction()) {
            refreshAndLock(fragment);
            getMainFragmentManager().replaceScreenWithTransition(transition, fragment);
        }
    }

    public void setBackListener(OnBackPressedListener listener) {
        this.backListener = listener;
    }

    /**
     * Blocks focus for the whole subtree and hides it from accessibility services. The id must
     * name a ViewGroup, and a missing view is ignored.
     */
    public void makeInaccessible(int resViewId) {
        ViewGroup viewGroup = getActivity().findViewById(resViewId);
        if (viewGroup != null) {
            viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            viewGroup.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Overlay screens lock the activity to landscape; every other screen locks it to portrait.
     */
    public void updateOrientation(BaseScreen fragment) {
        if (fragment.isOverlay()) {
            ViewUtils.lockLandscape(getActivity());
        } else {
            ViewUtils.lockPortrait(getActivity());
        }
    }

    /**
     * Picks the soft-input mode: retained screens pan, persistent ones resize, others do neither.
     * A screen that is both retained and persistent gets pan, because retained is checked first.
     */
    public void updateFocusState(BaseScreen fragment) {
        if (fragment.isRetained()) {
            ViewUtils.setAdjustPan(getActivity());
        } else if (fragment.isPersistent()) {
            ViewUtils.setAdjustResize(getActivity());
        } else {
            ViewUtils.setAdjustNothing(getActivity());
        }
    }

    /**
     * Checks only lastActionTime and records success in lastTapTime. Pops therefore do not hold
     * off one another, but each accepted pop holds off pushes for 200 ms.
     */
    public boolean canPerformAction() {
        long current = Calendar.getInstance().getTimeInMillis();
        if (current - lastActionTime > 200) {
            lastTapTime = current;
            return true;
        }
        return false;
    }

    /**
     * This method toggles the drawer open when it's closed and vise vica.
     */
    public void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * Unlock the drawer for further manipulation.
     */
    public void unlockDrawer() {
        DrawerLayout mDrawerLayout = getActivity().findViewById(DefaultAnimIds.drawerLayoutId);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Empties the main stack and pushes the new screen without a transition, so it becomes the
     * only screen.
     */
    public void navigateToRoot(BaseScreen fragment) {
        if (throttleAction()) {
            refreshAndLock(fragment);
            getMainFragmentManager().clearScreens();
            getMainFragmentManager().pushScreen(fragment);
        }
    }

    /**
     * Replaces whatever the navigation drawer shows with this one screen; it silently does nothing
     * when the activity has no drawer manager.
     */
    public void updateDrawerFragment(BaseScreen fragment) {
        ScreenManager manager = getNavigationDrawerFragment();
        if (manager != null) {
            manager.clearScreens();
            manager.pushScreen(fragment);
        }
    }

    public void updateOverflowFragment(BaseScreen fragment) {
        ScreenManager manager = getOverflowFragment();
        if (manager != null) {
            manager.clearScreens();
            manager.pushScreen(fragment);
        } else {
            Log.e("NavigationManager", "Tried to update overflow menu, " +
                    "but there is no FragmentManager for an overflow menu!");
        }
    }

    public void showFragment(BaseScreen fragment) {
        showFragmentIf(fragment, false);
    }

    /**
     * throttleAction runs first because of the short-circuit, so a passing throttle still records
     * lastActionTime. A true condition forces the push even when the throttle refuses it, and in
     * that case no timestamp is recorded.
     */
    public void showFragmentIf(BaseScreen fragment, boolean condition) {
        if (throttleAction() || condition) {
            refreshAndLock(fragment);
            getMainFragmentManager().pushScreen(fragment);
        }
    }

    public void pushFragment(ScreenTransition transition, BaseScreen fragment) {
        pushFragmentIf(transition, fragment, false);
    }

    public void pushFragmentIf(ScreenTransition transition, BaseScreen fragment, boolean condition) {
        if (throttleAction() || condition) {
            refreshAndLock(fragment);
            getMainFragmentManager().pushScreenWithTransition(transition, fragment);
        }
    }

    /**
     * Zeroing both stamps lets the very next push or pop pass the 200 ms checks.
     */
    public void resetTimers() {
        lastActionTime = 0;
        lastTapTime = 0;
    }

    public void closeDrawer() {
        DrawerLayout mDrawerLayout = getActivity().findViewById(DefaultAnimIds.drawerLayoutId);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer((FrameLayout) getActivity().findViewById(DefaultAnimIds.drawerContainerId));
            makeInaccessible(DefaultAnimIds.drawerContainerId);
        }
    }

    /**
     * Slides the overflow from y=0 down to the screen height over 500 ms with deceleration, with
     * the dim covering the screen until the end. Focus and accessibility leave the overflow at
     * once rather than at the end. After the first frame isOverflowShown already reports false.
     */
    public void animateOverflowOut() {
        if (!isOverflowShown()) {
            return;
        }

        final FrameLayout overflowLayout =
                (FrameLayout) getActivity().findViewById(DefaultAnimIds.overflowContainerId);
        if (overflowLayout != null) {
            showDim();
            ValueAnimator animator = ValueAnimator.ofInt(0, ViewUtils.getScreenHeight(getActivity()));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) valueAnimator.getAnimatedValue();
                    overflowLayout.setY(value);
                    // Set on each frame rather than at start, so the flag stays false until the
                    // first frame lands.
                    animating = true;
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    hideDim();
                    animating = false;
                }
            });
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
            makeInaccessible(DefaultAnimIds.overflowContainerId);
            focusView(DefaultAnimIds.drawerLayoutId);
            ViewUtils.focusViewById(getActivity(), DefaultAnimIds.focusTargetId);
        }
    }

    /**
     * Reverses showOverlay: both views are hidden and the overlay is blocked. The overlay focus id
     * is reopened, and the focus the top screen saved is restored.
     */
    public void hideOverlay() {
        final FrameLayout overlayLayout =
                (FrameLayout) getActivity().findViewById(DefaultAnimIds.overlayContainerId);
        final View dim = getActivity().findViewById(DefaultAnimIds.overlayDimId);
        overlayLayout.setVisibility(View.GONE);
        dim.setVisibility(View.GONE);

        makeInaccessible(DefaultAnimIds.overlayContainerId);
        focusView(DefaultAnimIds.overlayFocusId);

        BaseScreen fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.restoreFocus();
        }
    }

    /**
     * With the default layout the dim view is shown. Otherwise the host's listener, if any, is
     * told false, which means dimming began; hideDim reports true.
     */
    public void showDim() {
        if (hostRef.get().usesDefaultLayout()) {
            getActivity().findViewById(DefaultAnimIds.dimViewId).setVisibility(View.VISIBLE);
        } else {
            DrawerVisibilityListener listener = hostRef.get().getToggleListener();
            if (listener != null) {
                listener.onVisibilityChanged(false);
            }
        }
    }

    public void hideDim() {
        if (hostRef.get().usesDefaultLayout()) {
            getActivity().findViewById(DefaultAnimIds.dimViewId).setVisibility(View.GONE);
        } else {
            DrawerVisibilityListener listener = hostRef.get().getToggleListener();
            if (listener != null) {
                listener.onVisibilityChanged(true);
            }
        }
    }

    /**
     * The host must be an Activity for this cast, and the result is null once the weakly held host
     * has been collected.
     */
    public Activity getActivity() {
        return (Activity) hostRef.get();
    }

    /**
     * Returns a fresh SimpleScreen when the main stack is empty, so callers such as
     * handleBackPress can call into it without a null check; that fallback is not on any stack.
     */
    public BaseScreen getCurrentFragment() {
        BaseScreen fragment = hostRef.get().getMainFragment().getTopScreen();
        return fragment == null? SimpleScreen.newInstance() : fragment;
    }

    public BaseScreen getDrawerFragment() {
        BaseScreen fragment = getNavigationDrawerFragment().getTopScreen();
        return fragment == null? SimpleScreen.newInstance() : fragment;

    }

    /**
     * Copes with a missing notification manager. getDrawerFragment and getOverflowTopFragment do
     * not, so they need their managers registered.
     */
    public BaseScreen getNotificationFragment() {
        ScreenManager manager = getNotificationDrawerFragment();

        BaseScreen fragment = (manager == null) ? null :
                manager.getTopScreen();
        return fragment == null? SimpleScreen.newInstance() : fragment;
    }

    public BaseScreen getOverflowTopFragment() {
        BaseScreen fragment = getOverflowFragment().getTopScreen();
        return fragment == null? SimpleScreen.newInstance() : fragment;
    }

    public boolean isTopFragmentBusy() {
        return getMainFragmentManager().isTransitioning();
    }

    public boolean isDrawerOpen() {
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(DefaultAnimIds.drawerLayoutId);
        if (drawer == null) {
            return false;
        }
        FrameLayout container =
                (FrameLayout) getActivity().findViewById(DefaultAnimIds.drawerContainerId);
        // isDrawerVisible is true even while the drawer is only partly slid out, so back goes to
        // the drawer during a swipe.
        return drawer != null && container != null && drawer.isDrawerVisible(container);
    }

    public boolean isOverflowAnimating() {
        return animating;
    }

    /**
     * Shown means the container sits exactly at y=0; any offset, such as mid-slide, counts as
     * hidden. A collected host or a missing container gives false.
     */
    public boolean isOverflowShown() {
        Activity activity = getActivity();
        if (activity != null) {
            FrameLayout overflowLayout = (FrameLayout) activity.findViewById(DefaultAnimIds.overflowContainerId);
            if (overflowLayout != null) {
                return overflowLayout.getY() == 0;
            }
        }
        return false;
    }

    /**
     * Only VISIBLE counts; both GONE and INVISIBLE give false. The overlay container must exist.
     */
    public boolean isOverlayVisible() {
        return ((FrameLayout) getActivity().findViewById(DefaultAnimIds.overlayContainerId)).
                getVisibility() == View.VISIBLE;
    }

}
