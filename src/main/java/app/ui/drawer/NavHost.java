package app.ui.drawer;

import app.screen.ScreenManager;

/**
 * A host of the navigation. It gives access to its {@link DrawerNavigator} and to the
 * {@link ScreenManager}s kept by its {@link NavDelegate}.
 */
public interface NavHost {

    /**
     * Method to return the navigator running for this host.
     * @return the {@link DrawerNavigator}
     */
    DrawerNavigator getNavigation();

    /**
     * Method to return the parent {@link ScreenManager} containing
     * the created backstack for the given fragment. This method allows you to
     * get an instance of the {@link ScreenManager} that is managing the backstack
     * for the fragment, for further manipulation later.
     * @param tag - the key used to instantiate the {@link ScreenManager}
     * @return the {@link ScreenManager} that is managing the
     * fragment backstack or null if no such fragment is found.
     */
    ScreenManager findFragment(String tag);

    /**
     * Method whether the current host defines it's own layout or uses the default one.
     * @return true if the host uses the default layout
     */
    boolean usesDefaultLayout();

    /**
     * Method to return the listener that is notified instead of toggling the dim view
     * when the host does not use the default layout.
     * @return the custom toggle listener.
     */
    DrawerVisibilityListener getToggleListener();

    /**
     * Method to return the main {@link ScreenManager} that
     * is currently being displayed. This method allows you to
     * get an instance of the {@link ScreenManager} that is managing the backstack
     * for the fragment, for further manipulation later.
     * @return the main {@link ScreenManager} for this activity.
     */
    ScreenManager getMainFragment();

}
