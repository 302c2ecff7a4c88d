/*
 * Receives dim-state changes for hosts without the default layout: false when dimming starts, true
 * when it ends.
 */
package app.ui.drawer;

public interface DrawerVisibilityListener {

    void onVisibilityChanged(boolean visible);

}
