/*
 * Holds state shared by every ScreenManager in the process: a lazily created single instance maps
 * each transition to an enter and exit animation id pair, keeps weak references to navigation
 * hosts keyed by activity name, and owns one main-thread Handler. Managers look up an AnimSpec for
 * each push, pop or remove and fall back to their NONE path when the lookup is null. registerHost
 * must run for an activity name before getActivity or getHost is called with it, because both read
 * the map entry without a null check.
 */
package app.screen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.miraro.connected.R;

import app.ui.AnimIds;
import app.ui.DefaultAnimIds;
import app.ui.drawer.NavHost;
import app.ui.util.ActivityKeyedMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class TransitionRegistry {

    /**
     * getInstance creates this on first use without any locking.
     */
    private static TransitionRegistry instance = null;

    /**
     * These start from the DefaultAnimIds values and, being public and non-final, can be
     * reassigned by other code.
     */
    public static int defaultEnterAnim = DefaultAnimIds.enterAnim;
    public static int defaultExitAnim = DefaultAnimIds.exitAnim;
    public static int defaultPopEnterAnim = DefaultAnimIds.popEnterAnim;
    public static int defaultNoneAnim = DefaultAnimIds.noneAnim;
    public static int defaultPopExitAnim = DefaultAnimIds.popExitAnim;

    /**
     * The containers of the host layout that NavDelegate gives a screen manager each. Screens go in
     * the content layout; the overflow menu screens show in the overlay, which DrawerNavigator
     * fades in and out; the sliding overflow panel holds the notification drawer.
     */
    public static final int mainContainerId = R.id.contentLayout;
    public static final int overflowContainerId = DefaultAnimIds.overlayContainerId;
    public static final int notificationDrawerContainerId = DefaultAnimIds.overflowContainerId;
    public static final int navigationDrawerContainerId = DefaultAnimIds.drawerContainerId;
    public static final int bottomDrawerContainerId = R.id.bottomDrawerContainer;

    /**
     * Bound to the main looper, so callbacks ScreenManager posts, such as its end-of-transition
     * fallback, run on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Weak references let a destroyed host activity be collected; get() then yields null, which
     * getActivity and getHost pass on to the caller.
     */
    private final Map<String, WeakReference<NavHost>> hostsById;
    /**
     * Keyed by transition object; putTransition replaces any spec already stored for a key, so a
     * default entry can be overridden.
     */
    private final Map<ScreenTransition, AnimSpec> animations;



    private TransitionRegistry() {
        hostsById = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        animations = new HashMap<>();

        registerDefaultTransitions();
    }

    private void registerDefaultTransitions() {
        // NONE must stay registered. The plain push, pop, remove and popScreens methods pass
        // Transition.NONE, and their WithTransition variants call those same methods again when
        // the spec is null, so a missing NONE would recurse until the stack overflows.
        putTransition(Transition.NONE, AnimIds.none, AnimIds.none);
        putTransition(Transition.SLIDE_FORWARD, AnimIds.slideForwardEnter, AnimIds.slideForwardExit);
        putTransition(Transition.SLIDE_BACKWARD, AnimIds.slideBackwardEnter, AnimIds.slideBackwardExit);
        // SLIDE_UP animates only the entering view and SLIDE_DOWN only the exiting one;
        // animateTransition starts no animation whose id equals AnimIds.none.
        putTransition(Transition.SLIDE_UP, AnimIds.slideUpEnter, AnimIds.none);
        putTransition(Transition.SLIDE_DOWN, AnimIds.none, AnimIds.slideDownExit);
        putTransition(Transition.OVERLAP_FORWARD, AnimIds.overlapForwardEnter, AnimIds.overlapForwardExit);
        putTransition(Transition.OVERLAP_BACKWARD, AnimIds.overlapBackwardEnter, AnimIds.overlapBackwardExit);
    }

    public static TransitionRegistry getInstance() {
        if (instance == null) {
            instance = new TransitionRegistry();
        }

        return instance;
    }

    public void putTransition(ScreenTransition transition, int enterAnim, int exitAnim) {
        animations.put(transition, new AnimSpec(enterAnim, exitAnim));
    }

    /**
     * The registered NavHost is cast to Activity, so a host passed to registerHost has to be an
     * Activity for this call to succeed.
     */
    public Activity getActivity(ActivityKeyedMap host) {
        final WeakReference<NavHost> hostRef = hostsById.get(host.getActivityName());
        return (Activity) hostRef.get();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public NavHost getHost(ActivityKeyedMap host) {
        WeakReference<NavHost> hostRef = hostsById.get(host.getActivityName());
        return hostRef.get();
    }

    AnimSpec getTransitionAnim(ScreenTransition transition) {
        return animations.get(transition);
    }

    public void registerHost(NavHost host, ActivityKeyedMap map) {
        final String key = map.getActivityName();
        // The old entry is dropped and the new host stored under the same activity name, so a
        // recreated activity takes over from its predecessor.
        if (hostsById.containsKey(key)) {
            hostsById.remove(key);
        }

        hostsById.put(map.getActivityName(), new WeakReference<>(host));
    }

    /**
     * Immutable pair of animation resource ids; ScreenManager hands both to animateTransition,
     * which loads them with AnimationUtils.
     */
    static final class AnimSpec {
        private final int enterAnim;
        private final int exitAnim;

        AnimSpec(int enterAnim, int exitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }

        public int getEnterAnim() {
            return enterAnim;
        }

        public int getExitAnim() {
            return exitAnim;
        }
    }
}
