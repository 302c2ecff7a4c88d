package app.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.screen.TransitionRegistry.AnimSpec;
import app.ui.AnimIds;
import app.ui.drawer.DrawerVisibilityListener;
import app.ui.drawer.NavHost;
import app.ui.util.ActivityKeyedMap;
import app.ui.util.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Manages {@link BaseScreen} instances added to a given activity and container view id.  Each call to
 * {@link #pushScreen(BaseScreen)} and its variants may contain optional transition animations.
 */
public class ScreenManager {

    /**
     * Index 0 is the bottom of the stack and the last element is the top.
     */
    private final ArrayList<BaseScreen> screens = new ArrayList<>();
    private final int containerId;
    private final boolean debugLogging;
    private final ActivityKeyedMap host;


    private final TransitionRegistry registry;
    private final Handler handler;

    /**
     * This becomes true when an exit animation starts and false at its end or when the delayed
     * fallback runs.
     */
    private boolean transitioning = false;

    private Runnable pendingFallback;

    /**
     * Constructs a new {@link ScreenManager} using the specified host key, container, and debug flag.
     * The host and container are required to perform view transitions and hosting.  Set {@code debugLogging}
     * to {@code true} to see the screen stack printed to logcat.
     *
     * @param hostActivity  Key identifying the host activity.
     * @param containerId   The layout container id for consuming views of this class.
     * @param debugLogging  If {@code true}, enables logging.
     */
    public ScreenManager(final ActivityKeyedMap hostActivity, final int containerId, final boolean debugLogging) {
        System.identityHashCode(this);
        this.containerId = containerId;
        this.debugLogging = debugLogging;
        this.host = hostActivity;

        // All managers share the registry's single main-looper handler.
        registry = TransitionRegistry.getInstance();
        handler = registry.getMainHandler();
    }


    public void popToName(final String screenName) {
        popToNameArgs(screenName);
    }

    public void popToNameAnim(final String screenName, final int enterAnim, final int exitAnim) {
        popToNameAnimArgs(screenName, enterAnim, exitAnim);
    }

    /**
     * A screen already in the stack is brought to the top by popping the screens above it. For
     * example, popping to A on [A, B, C] pops C and then B, and only the second pop calls
     * A.onRevealed. The screen class needs a public no-argument constructor and a public
     * newInstance whose parameters match the argument types.
     */
    public void popToNameAnimArgs(final String screenName, final int enterAnim, final int exitAnim, final Object... arguments) {

        //See if the desired screen is already in the stack
        BaseScreen screen = findScreen(screenName);

        if (screen == null) {
            try {
                //Desired screen not in the stack, lets instantiate it (assuming a public newInstance).
                final Class<?> clz = Class.forName(screenName);

                //Determine the base types of the passed arguments
                Class<?>[] baseArgumentTypes = new Class<?>[arguments.length];
                for (int i = 0; i < arguments.length; i++) {
                    // Each type is the runtime class of the corresponding argument. A class with a
                    // static TYPE field, as the wrapper classes have, is replaced by that
                    // primitive, for example Integer by int, so getMethod can match a primitive
                    // signature.
                    Class<?> c = arguments[i].getClass();
                    try {
                        Class<?> temp = Class.forName(c.getName());
                        Class<?> primitiveRef = (Class<?>) temp.getField("TYPE").get(null);
                        if (primitiveRef.equals(boolean.class)) {
                            c = boolean.class;
                        } else if (primitiveRef.equals(int.class)) {
                            c = int.class;
                        } else if (primitiveRef.equals(long.class)) {
                            c = long.class;
                        } else if (primitiveRef.equals(float.class)) {
                            c = float.class;
                        } else if (primitiveRef.equals(double.class)) {
                            c = double.class;
                        }
                    } catch (Exception ignored) {
                    }
                    baseArgumentTypes[i] = c;
                }

                final Method m = clz.getMethod("newInstance", baseArgumentTypes);
                // The instance only serves as the receiver for invoke, which ignores it when
                // newInstance is static.
                final Object inst = clz.newInstance();
                screen = (BaseScreen) m.invoke(inst, arguments);

                try {
                    screen.setScreenManager(this);
                } catch (Exception ignored) {
                }
            } catch (final Exception e) {
                Log.e("Fragment Manager", "Unable to create screen " + screenName, e);
                return;
            }
        }

        //A screen not yet in the stack is put at the bottom of the stack, with its view
        //behind the other views of the container.
        if (!screens.contains(screen)) {
            final ViewGroup container = getActivity().findViewById(containerId);
            // Index 0 puts the new view behind all existing views in the container.
            container.addView(screen.onCreateView(LayoutInflater.from(getActivity()), container, null), 0);
            screens.add(0, screen);

            screen.onResume();
            screen.bindView(screen.getView(), null);

            logStack();
        }

        //remove all screens above "screen" from the stack and hide their views, and show screens view.
        popAboveIndexWithAnim(indexOfScreen(screen.getClass().getName()), enterAnim, exitAnim);
    }

    public void popToNameTransition(String screenName, ScreenTransition transition) {
        AnimSpec animSpec = registry.getTransitionAnim(transition);

        if (animSpec == null) {
            popToName(screenName);
            return;
        }

        popToNameAnim(screenName, animSpec.getEnterAnim(), animSpec.getExitAnim());
    }

    public void popToNameTransitionArgs(String screenName, ScreenTransition transition, Object ...args) {
        AnimSpec animSpec = registry.getTransitionAnim(transition);

        if (animSpec == null) {
            popToNameArgs(screenName, args);
            return;
        }

        popToNameAnimArgs(screenName, animSpec.getEnterAnim(), animSpec.getExitAnim(), args);
    }

    public void popToNameArgs(final String screenName, final Object... arguments) {
        popToNameTransitionArgs(screenName, Transition.NONE, arguments);
    }

    /**
     * Adds a {@link BaseScreen} to the stack without any animations.
     *
     * @param screen The screen to be added to the stack.
     */
    public void pushScreen(final BaseScreen screen) {
        pushScreenWithTransition(Transition.NONE, screen);
    }

    /**
     * Adds a {@link BaseScreen} to the top of the stack with the specified enter and exit animations.
     *
     * @param screen    The screen to be added to the stack.
     * @param enterAnim The animation to play when the screen enters.
     * @param exitAnim  The animation to play when the old top screen exits.
     */
    public void pushScreenWithAnim(final BaseScreen screen, final int enterAnim, final int exitAnim) {
        // The manager is set first because onCreateView may call getContext or getResources, which
        // need it.
        screen.setScreenManager(this);

        final ViewGroup container = getActivity().findViewById(containerId);
        final View enterView = screen.onCreateView(LayoutInflater.from(getActivity()), container, null);

        final BaseScreen topScreen = getTopScreen();
        View exitView = null;
        if (topScreen != null) {
            topScreen.onCovered();
            topScreen.saveFocus();
        }

        // With an empty stack, a new unattached View is used as exitView so the transition code
        // always has a target.
        exitView = topScreen != null ? topScreen.getView() : new View(getActivity());

        enterView.setVisibility(View.VISIBLE);
        // The old top is hidden at once, but its view stays in the container because covered
        // screens keep their views.
        exitView.setVisibility(View.GONE);

        //add the entering view to the container
        container.addView(enterView);

        //play the transition, if present, and start entering/exiting views

        if (!(enterAnim == AnimIds.none && exitAnim == AnimIds.none)) {
            // When both ids are none, nothing is animated, so no hardware layers are used and the
            // transitioning flag is untouched.
            animateTransition(enterView, exitView, enterAnim, exitAnim);
        }

        // The screen is added only after its view is attached; until here getTopScreen still
        // returns the previous top.
        screens.add(screen);

        // This runs before bindView, so it relies on onCreateView having set rootView, as
        // SimpleScreen does.
        screen.restoreFocus();
        // Events go in ascending order, CREATE then START then RESUME, so the lifecycle moves
        // through each state.
        screen.bindView(screen.getView(), null);
        screen.onStart();
        screen.onResume();

        logStack();
    }

    public void pushScreenWithTransition(ScreenTransition transition, BaseScreen screen) {
        AnimSpec animSpec = registry.getTransitionAnim(transition);

        if (animSpec == null) {
            pushScreen(screen);
            return;
        }

        pushScreenWithAnim(screen, animSpec.getEnterAnim(), animSpec.getExitAnim());
    }

    public BaseScreen removeScreen(BaseScreen screen) {
        return removeScreenWithTransition(screen, Transition.NONE);
    }

    public BaseScreen removeScreenWithAnim(BaseScreen screen, int enterAnim, int exitAnim) {

        // A screen below the top is removed without animation and nothing is revealed. The top
        // screen goes through a pop, so the screen beneath it is revealed.
        boolean replaceView = getTopScreen() == screen ? false : true;

        if (replaceView) {
            final ViewGroup container = getActivity().findViewById(containerId);
            container.removeView(screen.getView());
            screens.remove(screen);
            screen.onRemoving();
            screen.onDestroyView();
            logStack();
        } else {
            popScreenWithAnim(enterAnim, exitAnim,true);
        }

        return screen;
    }

    public BaseScreen removeScreenWithTransition(BaseScreen screen, ScreenTransition transition) {
        AnimSpec animSpec = registry.getTransitionAnim(transition);
        if (animSpec == null) {
            return removeScreen(screen);
        }

        return removeScreenWithAnim(screen, animSpec.getEnterAnim(), animSpec.getExitAnim());
    }

    public BaseScreen removeByName(String name) {
        return removeByNameWithTransition(name, Transition.NONE);
    }

    public BaseScreen removeByNameWithAnim(String name, int enterAnim, int exitAnim) {
        BaseScreen screen = findScreen(name);
        if (screen != null) {
            removeScreenWithAnim(screen, enterAnim, exitAnim);
        } else {
            logStack();
        }

        // This returns the removed screen, or null if no screen was found.
        return screen;
    }

    public BaseScreen removeByNameWithTransition(String name, ScreenTransition transition) {
        AnimSpec animSpec = registry.getTransitionAnim(transition);
        if (animSpec == null) {
            return removeByName(name);
        }

        return removeByNameWithAnim(name, animSpec.getEnterAnim(), animSpec.getExitAnim());
    }

    /**
     * Replaces the current top screen with the provided {@link BaseScreen} using the specified transition.
     *
     * @param transition The transition to use.
     * @param screen     The screen to replace the current top screen.
     */
    public void replaceScreenWithTransition(ScreenTransition transition, BaseScreen screen) {
        BaseScreen oldTop = getTopScreen();
        // Pushing first makes the old top covered and saves its focus. Because oldTop is then no
        // longer the top, removeScreen takes the non-animated branch.
        pushScreenWithTransition(transition, screen);
        if (oldTop != null) {
            removeScreen(oldTop);
        }
    }

    /**
     * Returns the number of screens on this screen manager's stack.
     *
     * @return int
     */
    public int getScreenCount() {
        return screens.size();
    }

    /**
     * Returns the top {@link BaseScreen} on the current stack.
     *
     * @return {@link BaseScreen}
     */
    public BaseScreen getTopScreen() {
        if (!isEmpty()) {
            return screens.get(getScreenCount() - 1);
        }

        return null;
    }

    /**
     * Clears all {@link BaseScreen} classes off the stack, with no animations.
     */
    public void clearScreens() {
        // Screens go from the top down, each view leaving the container before its callbacks run;
        // onRevealed is never called.
        while (!isEmpty()) {
            final ViewGroup container = getActivity().findViewById(containerId);
            container.removeView(getTopScreen().getView());

            final BaseScreen screen = screens.remove(getScreenCount() - 1);
            screen.onRemoving();
            screen.onDestroyView();
        }

        logStack();
    }

    /**
     * Returns {@code true} if the {@link ScreenManager}'s stack is empty.
     *
     * @return boolean
     */
    public boolean isEmpty() {
        return getScreenCount() == 0;
    }

    /**
     * Returns {@code true} if the {@link ScreenManager}'s has a reference to a container
     * in the view layout.
     *
     * @return boolean
     */
    public boolean hasContainer() {
        // A non-positive id is rejected before any view lookup.
        return containerId > 0 && getActivity().findViewById(containerId) != null;
    }

    /**
     * When debug logging is enabled, writes the names of the screens on the stack
     * ('BaseScreen.getClass().getSimpleName()') to LogCat (D).
     */
    public void logStack() {
        if (debugLogging) {
            Log.d("Fragment Manager", this.toString());
        }
    }

    /**
     * Dispatches the call to {@code onActivityResult} of every {@link BaseScreen} on the stack.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The {@link Intent} data.
     */
    public void dispatchActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This dispatches from the bottom of the stack to the top.
        for (final BaseScreen screen : screens) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispatchRemoving() {
        for (final BaseScreen screen : screens) {
            screen.onRemoving();
        }
    }

    /**
     * Dispatches the call to {@code onPause} of every {@link BaseScreen} on the stack.
     */
    public void dispatchPause() {
        for (final BaseScreen screen : screens) {
            screen.onPause();
        }
    }

    /**
     * Dispatches the call to {@code onPermissionsResult} of every {@link BaseScreen} on the stack.
     *
     * @param requestCode  int, request code for this permission check.
     * @param permissions  String[] array of permissions (could just be one).
     * @param grantResults The grant results, passed through unchanged.
     */
    public void dispatchPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        for (final BaseScreen screen : screens) {
            screen.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dispatches the call to {@code onResume} of every {@link BaseScreen} on the stack.
     */
    public void dispatchResume() {
        for (final BaseScreen screen : screens) {
            screen.onResume();
        }
    }

    /**
     * Dispatches the call to {@code onStart} of every {@link BaseScreen} on the stack.
     */
    public void dispatchStart() {
        for (final BaseScreen screen : screens) {
            screen.onStart();
        }
    }

    /**
     * Dispatches the call to {@code onStop} of every {@link BaseScreen} on the stack.
     */
    public void dispatchStop() {
        for (final BaseScreen screen : screens) {
            screen.onStop();
        }
    }

    public String toString() {
        String result = "[";
        for (int i = 0; i < getScreenCount(); i++) {
            result += screens.get(i).toString();

            if (i != getScreenCount() - 1) {
                result += ", ";
            }
        }

        result += "]";

        return result;
    }

    /**
     * Searches for and returns the screen whose class name matches, if present
     * (the class names are compared ignoring case).
     *
     * @param screenName String, class name of the screen.
     * @return {@link BaseScreen}
     */
    public BaseScreen findScreen(final String screenName) {
        for (int i = 0; i < getScreenCount(); i++) {
            final BaseScreen screen = screens.get(i);
            // This compares full class names, ignoring case, and returns the first match from the
            // bottom.
            if (screen.getClass().getName().equalsIgnoreCase(screenName)) {
                return screen;
            }
        }

        return null;
    }

    /**
     * Returns the stack index of the screen whose class name matches, or 0 if
     * there is none.
     *
     * @param screenName String, class name of the screen we're searching for.
     * @return int
     */
    public int indexOfScreen(final String screenName) {
        for (int i = 0; i < getScreenCount(); i++) {
            if (screens.get(i).getClass().getName().equalsIgnoreCase(screenName)) {
                return i;
            }
        }

        // A missing name also yields 0, the bottom index, so popAboveIndexWithAnim then pops every
        // screen above the bottom one.
        return 0;
    }

    Activity getActivity() {
        // This requires the host to be registered with TransitionRegistry.registerHost under the
        // same activity name.
        return TransitionRegistry.getInstance().getActivity(host);
    }

    NavHost getHostActivity() {
        return TransitionRegistry.getInstance().getHost(host);
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Pops a screen with the specified transition animations.
     *
     * @param enterAnim        Animation played on the view that is becoming the top
     *                         after popping.
     * @param exitAnim         Animation played on the top view of the layout.
     * @param revealTopOnPop   If {@code true}, the new top screen is told that it is revealed.
     * @return {@link BaseScreen} The screen popped or {@code null} if none.
     */
    public BaseScreen popScreenWithAnim(int enterAnim, int exitAnim, boolean revealTopOnPop) {
        final int count = getScreenCount();

        if (count < 1) {
            logStack();
            return null;
        }

        final ViewGroup container = getActivity().findViewById(containerId);

        final BaseScreen screen = getTopScreen();
        final View exitingView = screen.getView();
        BaseScreen enteringBase = null;

        // With a single screen there is nothing beneath it, and a new unattached View becomes the
        // entering view.
        if (getScreenCount() >= 2) {
            enteringBase = screens.get(getScreenCount() - 2);
        }

        final View enteringView = enteringBase != null ? enteringBase.getView() : new View(getActivity());
        screen.saveFocus();
        enteringView.setVisibility(View.VISIBLE);
        exitingView.setVisibility(View.GONE);

        if (!(enterAnim == AnimIds.none && exitAnim == AnimIds.none)) {
            animateTransition(enteringView, exitingView, enterAnim, exitAnim);
        }

        if (enteringBase != null) {
            enteringBase.restoreFocus();
        }

        container.removeView(exitingView);
        BaseScreen removedScreen = screens.remove(getScreenCount() - 1);

        // The same onRemoving-then-onDestroyView order is used by clearScreens and
        // removeScreenWithAnim.
        removedScreen.onRemoving();
        removedScreen.onDestroyView();

        //Notify the new top screen that it is revealed
        if (revealTopOnPop && getTopScreen() != null) {
            // Intermediate pops pass false, so a multi-pop notifies only the final top, and only
            // once.
            getTopScreen().onRevealed();
        }

        logStack();
        return removedScreen;
    }

    /**
     * Pops a screen from the Screen stack without animation.
     *
     * @return {@link BaseScreen} The screen popped or {@code null} if none.
     */
    public BaseScreen popScreen() {
        return popScreenWithTransition(Transition.NONE);
    }

    /**
     * Pops a screen from the Screen stack, using the specified transition.
     *
     * @param transition The transition to apply to the pop action.

     * @return {@link BaseScreen} The screen popped or {@code null} if none.
     */
    public BaseScreen popScreenWithTransition(ScreenTransition transition) {

        AnimSpec animSpec = registry.getTransitionAnim(transition);
        if (animSpec == null) {
            return popScreen();
        }

        return popScreenWithAnim(animSpec.getEnterAnim(), animSpec.getExitAnim(), true);
    }

    /**
     * Pops the given number of screens off the top of the stack, leaving at least
     * the bottom screen.
     *
     * @param count The number of screens to pop.
     */
    public void popScreens(int count) {
        popScreensWithTransition(count, Transition.NONE);
    }

    /**
     * Pops the given number of screens off the top of the stack, leaving at least
     * the bottom screen. Transition animations are applied to each pop operation.
     *
     * @param transition The transition to apply to the pop operations.
     *
     * @param count The number of screens to pop.
     */
    public void popScreensWithTransition(int count, ScreenTransition transition) {
        AnimSpec animSpec = registry.getTransitionAnim(transition);

        if (animSpec == null) {
            popScreens(count);
            return;
        }

        popScreensWithAnim(count, animSpec.getEnterAnim(), animSpec.getExitAnim());
    }

    /**
     * Pops the given number of screens off the top of the stack, leaving at least
     * the bottom screen. Transition animations are applied to each pop operation.
     *
     * @param enterAnim  The animation to apply to entering screens.
     * @param exitAnim   The animation play on the exiting screen.
     * @param count The number of screens to pop.
     */
    public void popScreensWithAnim(int count, int enterAnim, int exitAnim) {
        // The count is clamped so the bottom screen stays. With 3 screens and count 5, two pops
        // leave one screen.
        if (count >= getScreenCount()) {
            count = getScreenCount() - 1;
        }

        for (int i = 0; i < count; i++) {
            // Only the last pop reveals the new top.
            if (i == count - 1) {
                popScreenWithAnim(enterAnim, exitAnim, true);
            } else {
                popScreenWithAnim(enterAnim,  exitAnim, false);
            }
        }
    }

    /**
     * Pops every screen above the given stack index; only the last pop reveals the new top screen.
     *
     * @param index     The stack index of the screen that should end up on top.
     * @param enterAnim The animation to apply to entering screens.
     * @param exitAnim  The animation play on the exiting screen.
     */
    public void popAboveIndexWithAnim(int index, int enterAnim, int exitAnim) {
        // An index at or beyond the top pops nothing. With 4 screens and index 1, this does 2
        // pops.
        if (index >= 0 && index < getScreenCount() - 1) {
            final int count = getScreenCount() - 1 - index;
            for (int i = 0; i < count; i++) {
                popScreenWithAnim(enterAnim, exitAnim, i == count - 1);
            }
        }
    }

    private void animateTransition(View enterView, View exitView, int enterAnim, int exitAnim) {
        final Animation animEnter = AnimationUtils.loadAnimation(getActivity(), enterAnim);
        final Animation animExit = AnimationUtils.loadAnimation(getActivity(), exitAnim);

        // This drops this manager's pending end-of-transition callback before posting a new one.
        // The handler comes from the registry and is shared by every manager, so only this
        // manager's own post is removed.
        if (pendingFallback != null) {
            handler.removeCallbacks(pendingFallback);
        }

        // This fallback fires after the exit duration and resets the flag, host state and layers
        // even when onAnimationEnd does not arrive, as when the exit animation is not started
        // below.
        pendingFallback = new Runnable() {
            @Override
            public void run() {
                transitioning = false;
                if (getHostActivity().usesDefaultLayout()) {
                    getHostActivity().getNavigation().onTransitionFinished();
                } else {
                    DrawerVisibilityListener callback = getHostCallback();
                    if (callback != null) {
                        callback.onVisibilityChanged(true);
                    }
                }
                enterView.setLayerType(View.LAYER_TYPE_NONE, null);
                exitView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        };
        handler.postDelayed(pendingFallback, animExit.getDuration());

        // Hardware layers are used only while animating and are reset to none at the end or by the
        // fallback.
        enterView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        exitView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        animExit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                transitioning = true;
                if (getHostActivity().usesDefaultLayout()) {
                    getHostActivity().getNavigation().onTransitionStarted();
                } else {
                    DrawerVisibilityListener callback = getHostCallback();
                    if (callback != null) {
                        callback.onVisibilityChanged(false);
                    }
                }

                // Touches in progress on the container are cancelled as the exit animation begins.
                ViewUtils.cancelTouches((ViewGroup) getActivity().findViewById(containerId));
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                transitioning = false;
                if (getHostActivity().usesDefaultLayout()) {
                    getHostActivity().getNavigation().onTransitionFinished();
                } else {
                    DrawerVisibilityListener callback = getHostCallback();
                    if (callback != null) {
                        callback.onVisibilityChanged(true);
                    }
                }

                enterView.setLayerType(View.LAYER_TYPE_NONE, null);
                exitView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });

        if (enterAnim != AnimIds.none) {
            enterView.startAnimation(animEnter);
        }

        if (exitAnim != AnimIds.none) {
            exitView.startAnimation(animExit);
        }
    }

    private DrawerVisibilityListener getHostCallback() {
        // This cast requires the host activity to implement NavHost; otherwise it throws
        // ClassCastException.
        return ((NavHost) getActivity()).getToggleListener();
    }

}
