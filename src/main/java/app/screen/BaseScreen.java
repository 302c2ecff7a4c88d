package app.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.cyritro.ui.view.Toolbar;

import app.ui.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Base class for screens hosted by a {@link ScreenManager}, with an observable lifecycle.
 */
public abstract class BaseScreen implements Toolbar.ToolbarListener, LifecycleOwner {

    //Instance of LifecycleRegistry, to make the lifecycle of a screen observable.
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * getContext and getResources dereference this without a check, so they throw until
     * setScreenManager is called. getActivity returns null instead.
     */
    private ScreenManager screenManager;

    //The view to store the inflated view by the inflater into.
    protected View rootView;
    /**
     * Held weakly so a saved focus never keeps a removed view reachable; getSavedFocus returns
     * null once the view is collected.
     */
    protected WeakReference<View> focusedViewRef;

    /**
     * isDetached tells whether this screen currently has no root view.
     */
    public boolean isDetached() {
        // rootView is set by bindView and cleared by onDestroyView.
        return getView() == null;
    }

    /**
     * Overrides must call super, or lifecycle observers miss the event.
     */
    @CallSuper
    public void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        onScreenPause();
    }

    @CallSuper
    public void onResume() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        onScreenResumed();
    }

    public void onScreenPause() {
    }

    public void onScreenResumed() {
        onScreenResume();
    }

    public void onScreenResume() {
    }

    /**
     * onPermissionsResult is called when the screen needs to handle requests for permissions.
     *
     * @param permissionCode int value representing the permission request.
     * @param permissions    array of Strings representing the permission(s)
     * @param grantResults   array of ints that match the permissions
     */
    public void onPermissionsResult(final int permissionCode, final String[] permissions, final int[] grantResults) {

    }

    /**
     * onActivityResult is called when the screen needs to handle the result of a started activity.
     *
     * @param requestCode int to check and see if this result needs to be handled
     * @param resultCode  int for the result
     * @param data        The intent that is returned from the launched activity
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }

    @CallSuper
    public void onStart() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    /**
     * Moves this screen's lifecycle to the stopped state.
     */
    @CallSuper
    public void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }


    @CallSuper
    public void bindView(final View v, final Bundle savedInstanceState) {
        // ON_CREATE is dispatched before rootView is assigned, so observers reacting to it still
        // see the previous getView() value, which is null on a first bind.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        rootView = v;
        // This must follow the assignment: the toolbar is looked up inside rootView, and nothing
        // happens while it is null.
        registerToolbarListener();
    }

    /**
     * Destroys this screen's lifecycle, clears the toolbar listener and the root view, and drops
     * all view references held by this screen.
     */
    @CallSuper
    public void onDestroyView() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // These must run before rootView is cleared, because both work on rootView.
        clearToolbarListener();
        ViewUtils.clearClickListeners(rootView);
        rootView = null;
        focusedViewRef = null;
    }

    /**
     * Called when this screen is being removed.
     */
    public void onRemoving() {
    }

    /**
     * Called when this screen becomes the top of the stack again after the screen above it was popped.
     */
    public void onRevealed() {
    }

    /**
     * Called when this screen is no longer on the top of the stack, and another screen has been pushed into the ScreenManager.
     */
    public void onCovered() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    // Subclasses build their view under one of these names; each falls through to the next.
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public boolean isOverlay() {
        return false;
    }

    public boolean isRetained() {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public void restoreFocus() {
        // Nothing is focused while the view renders in a layout editor.
        if (rootView != null && !rootView.isInEditMode()) {
            // This falls back to the root view when there is no saved view or it left this
            // hierarchy. TYPE_VIEW_FOCUSED lets accessibility services report the move.
            if (!requestFocusWithin()) {
                rootView.requestFocus();
                rootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    public void saveFocus() {
        // This is cleared first so that, with nothing focused now, an older view is not restored
        // later.
        focusedViewRef = null;

        View focus = null;
        if (rootView != null) {
            focus = rootView.findFocus();
        }
        if (focus != null) {
            focusedViewRef = new WeakReference<>(focus);
        }
    }

    /**
     * Restores the previously focused view for this screen.
     * Note: The last focused view is only focused again if it still belongs to the hierarchy of this screen.
     */
    private boolean requestFocusWithin() {

        //Get the last saved focused view
        final View v = getSavedFocus();
        if (v == null) {
            return false;
        }

        boolean belongsToScreen = false;

        //Ensure the focused view belongs some where within this screen's hierarchy.
        ViewParent parent = v.getParent();
        // Ancestors are compared from the view's parent upward. An ancestor with no parent of its
        // own is never compared, so rootView matches only while it is attached to a parent.
        while (parent != null && parent.getParent() != null) {
            if (parent == rootView) {
                belongsToScreen = true;
                break;
            }
            parent = parent.getParent();
        }

        if (belongsToScreen) {
            //Now request focus on the saved view
            v.requestFocus();
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            return true;
        }

        return false;
    }

    public void startActivity(final Intent intent) {
        getActivity().startActivity(intent);
    }

    public void setScreenManager(final ScreenManager mgr) {
        screenManager = mgr;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * The navigator's back press enters here; screens that do not override it get onBackPressed.
     */
    public boolean handleBack() {
        return onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        //Nothing is popped without a manager or when only one screen is on the stack.
        if (getScreenManager() == null || getScreenManager().getScreenCount() == 1) return false;

        if (getScreenManager().getScreenCount() == 1) {
            return false;
        }

        getScreenManager().popScreenWithTransition(getTransition());
        return true;
    }

    /**
     * The transition used to pop this screen when back is pressed.
     */
    protected ScreenTransition getTransition() {
        // Subclasses override this to change the back-press animation.
        return Transition.OVERLAP_BACKWARD;
    }

    public View getView() {
        return rootView;
    }

    public View getContentView() {
        return getView();
    }

    /**
     * Gets a string from an array of string ids and a format string.
     *
     * @param fmt Format string.
     * @param ids String ids.
     *
     * @return The formatted string.
     */
    public String getFormattedIdString(@StringRes final int fmt, @StringRes int... ids) {
        // Ids are resolved in order into positional arguments. With ids {a, b}, the format gets
        // the text of a as %1$s and of b as %2$s. An empty ids array passes no arguments.
        final String[] strings = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            strings[i] = getString(ids[i]);
        }
        return getResources().getString(fmt, strings);
    }

    public void registerToolbarListener() {
        applyToolbarListener(this);
    }

    public void clearToolbarListener() {
        applyToolbarListener(null);
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public Context getContext() {
        // Unlike getActivity, this throws NullPointerException when no manager is set.
        return screenManager.getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    public Context getScreenContext() {
        return getContext();
    }

    public Activity getActivity() {
        return screenManager == null ? null : screenManager.getActivity();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public boolean isInactive() {
        return isDetached();
    }

    public boolean isScreenDetached() {
        return isDetached();
    }

    public boolean isFragmentDetached() {
        return isDetached();
    }

    public boolean isClosing() {
        return isDetached();
    }

    public boolean isViewUnavailable() {
        return isDetached();
    }

    /**
     * Allows us to have a descriptive string name of each screen for logging purposes.
     *
     * @return String This is primarily used for logging purposes.
     */
    public String toString() {
        // ScreenManager.toString and its stack log show this simple class name.
        return getClass().getSimpleName();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public String getStringResource(int resId) {
        return getString(resId);
    }

    public String getLocalizedString(int resId) {
        return getString(resId);
    }

    public String getFormattedString(@StringRes int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    // Screens name the toolbar hooks in several ways; each default falls through to the next.
    @Override
    public void onRightOptionClicked() {
        onRightToolbarOption();
    }

    public void onRightToolbarOption() {
        onToolbarRightOptionClicked();
    }

    public void onToolbarRightOptionClicked() {
        onSave();
    }

    public void onSave() {
        onNavigateForward();
    }

    public void onNavigateForward() {

    }

    @Override
    public void onLeftOptionClicked() {
        onLeftToolbarOption();
    }

    public void onLeftToolbarOption() {
        onNavigateBack();
    }

    public void onNavigateBack() {

    }

    @Override
    public BaseScreen getDrawerFragment() {
        return null;
    }

    @Override
    public BaseScreen getOverflowMenuFragment() {
        return getOverflowMenu();
    }

    public BaseScreen getOverflowMenu() {
        return createOverflowMenu();
    }

    public BaseScreen createOverflowMenu() {
        return null;
    }

    protected void applyToolbarListener(Toolbar.ToolbarListener listener) {
        if (rootView != null) {
            View view = rootView.findViewWithTag(Toolbar.TAG);
            if (view != null) {
                try {
                    Class clz = view.getClass();
                    // getMethod throws when the tagged view has no public
                    // setToolbarListener(ToolbarListener). That, and any exception from the call,
                    // is swallowed below, so the listener is then simply not applied.
                    Method setToolbarListener = clz.getMethod("setToolbarListener", Toolbar.ToolbarListener.class);
                    if (setToolbarListener != null) {
                        setToolbarListener.invoke(view, listener);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public View getSavedFocus() {
        return focusedViewRef != null ? focusedViewRef.get() : null;
    }

    protected ScreenManager getScreenManager() {
        return screenManager;
    }
}
