/*
 * Owns one activity's screen managers, keyed by tag, together with its DrawerNavigator. It is
 * built with the host, and attach must follow once the content view is set. attach registers the
 * map with TransitionRegistry, creates the navigator and then creates managers for the containers
 * present on screen. Afterwards each lifecycle and result callback is forwarded to every manager
 * that holds screens, and back presses go to the navigator.
 */
package app.ui.drawer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Map;

import app.screen.ScreenManager;
import app.screen.TransitionRegistry;
import app.ui.util.ActivityKeyedMap;

public class NavDelegate {
    /**
     * Null until attach, and hasView and canGoBack dereference it, so both need attach to have
     * run.
     */
    private DrawerNavigator navigation;
    /**
     * Tags stored here are the names DrawerNavigator looks up, such as "NavigationDrawerFragment"
     * and "OverflowFragmentManager".
     */
    private final ActivityKeyedMap fragmentManagers;
    /**
     * Returned through the host to DrawerNavigator.showDim and hideDim when the host does not use
     * the default layout.
     */
    private DrawerVisibilityListener toggleListener;

    public NavDelegate(NavHost host) {
        System.identityHashCode(this);

        // The host must be an Activity; the map is tied to that activity.
        fragmentManagers = new ActivityKeyedMap((Activity) host);
    }

    /**
     * Looks through the navigator's activity, so this works only after attach has created the
     * navigator.
     */
    private boolean hasView(int id) {
        return navigation.getActivity().findViewById(id) != null;
    }

    /**
     * The manager is stored only when it found its container view. Otherwise it is still returned
     * but never registered, so lifecycle dispatch and findFragment never see it. The error is
     * logged only when a view was expected.
     */
    public ScreenManager addFragment(String tag, int containerViewId, boolean hasView) {
        // we create the single new fragmentmanager
        ScreenManager fragmentManager = new ScreenManager(fragmentManagers, containerViewId,
                hasView);
        // we check if the creation of the FragmentManager was successful/if it found the manager
        if (fragmentManager.hasContainer()) {
            fragmentManagers.put(tag, fragmentManager);
        } else if (hasView) {
            Log.e("FragmentActivity", "Adding fragment manager failed because it was unable to " +
                    "find the content view!");
        }

        return fragmentManager;
    }

    public DrawerVisibilityListener getToggleListener() {
        return toggleListener;
    }

    /**
     * Created lazily on the first call and reused after that. Unlike addFragment, it is stored
     * without checking that its container was found.
     */
    public ScreenManager getMainFragment() {
        // We create the fragment manager for the single mainlayout
        ScreenManager manager = fragmentManagers.get("MainFragmentManager");

        if (manager == null) {
            manager = new ScreenManager(fragmentManagers,
                    TransitionRegistry.mainContainerId, true);
            fragmentManagers.put("MainFragmentManager", manager);
        }

        return manager;
    }

    @Nullable
    public ScreenManager findFragment(String tag) {
        return fragmentManagers.get(tag);
    }

    public DrawerNavigator getNavigation() {
        return navigation;
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Managers with no screens are skipped, so an empty drawer or overflow gets no callbacks.
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            // lifecycle calls are only dispatched to managers that are not empty
            if (!entry.getValue().isEmpty()) {
                entry.getValue().dispatchActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * True means the navigator left the press unhandled and the activity should run its default
     * back.
     */
    public boolean canGoBack() {
        return navigation.handleBackPress();
    }

    public void dispatchDestroy() {
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // Activity destruction reaches the managers as dispatchRemoving.
                entry.getValue().dispatchRemoving();
            }
        }
    }

    public void dispatchPause() {
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                entry.getValue().dispatchPause();
            }
        }
    }

    public void dispatchPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                entry.getValue().dispatchPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void dispatchResume() {
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                entry.getValue().dispatchResume();
            }
        }
    }

    public void dispatchStart() {
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                entry.getValue().dispatchStart();
            }
        }
    }

    public void dispatchStop() {
        for (Map.Entry<String, ScreenManager> entry: fragmentManagers.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                entry.getValue().dispatchStop();
            }
        }
    }

    public void attach(NavHost target) {
        // The order matters. The map is registered first, and the navigator's constructor already
        // touches views by id. setupFragments runs last because hasView needs the navigator.
        TransitionRegistry.getInstance().registerHost(target, fragmentManagers);

        navigation = new DrawerNavigator(target);

        setupFragments();
    }

    /**
     * The main manager always exists. Each other manager is added only when its container view is
     * found in the current layout, so a layout without a drawer leaves that tag unregistered and
     * findFragment returns null for it.
     */
    public void setupFragments() {
        // Get (or create anew) fragment manager for the mainlayout
        getMainFragment();

        if (hasView(TransitionRegistry.overflowContainerId)) {
            addFragment(
                    "OverflowFragmentManager",
                    TransitionRegistry.overflowContainerId,
                    true);
        }

        if (hasView(TransitionRegistry.bottomDrawerContainerId)) {
            addFragment(
                    "BottomDrawerFragment",
                    TransitionRegistry.bottomDrawerContainerId,
                    true);
        }

        if (hasView(TransitionRegistry.notificationDrawerContainerId)) {
            addFragment(
                    "NotificationDrawerFragment",
                    TransitionRegistry.notificationDrawerContainerId,
                    true);
        }

        if (hasView(TransitionRegistry.navigationDrawerContainerId)) {
            addFragment(
                    "NavigationDrawerFragment",
                    TransitionRegistry.navigationDrawerContainerId,
                    true);
        }
    }

}
