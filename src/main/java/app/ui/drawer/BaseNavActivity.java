/*
 * Gives a base Activity that forwards its result, permission, back and lifecycle callbacks to a
 * NavDelegate, which holds the screen managers and the DrawerNavigator. onCreate sets the default
 * layout when asked and then attaches the delegate. Everything after that reaches the navigator
 * and managers through the delegate, and subclasses still have to answer usesDefaultLayout.
 */
package app.ui.drawer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.LayoutIds;
import app.screen.ScreenManager;

public abstract class BaseNavActivity extends Activity implements NavHost {

    /**
     * Built during field initialisation, before onCreate; its constructor casts this host to
     * Activity. The navigator inside it stays null until onCreate calls attach, so getNavigation
     * returns null before then.
     */
    private final NavDelegate navDelegate = new NavDelegate(this);

    @Override
    public DrawerNavigator getNavigation() {
        return navDelegate.getNavigation();
    }

    @Override
    public ScreenManager findFragment(String tag) {
        return navDelegate.findFragment(tag);
    }

    @Override
    public DrawerVisibilityListener getToggleListener() {
        return navDelegate.getToggleListener();
    }

    @Override
    public ScreenManager getMainFragment() {
        return navDelegate.getMainFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only managers holding at least one screen receive the result; empty ones are skipped
        // inside the delegate.
        navDelegate.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // canGoBack is true only when back fell through every drawer, overlay, overflow and busy
        // check, the top screen did not handle it, and no back listener is set. Only then does the
        // default Activity behaviour run.
        if (navDelegate.canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must exist before attach, because the navigator's constructor and
        // setupFragments look up containers by id. A subclass using its own layout has to set it
        // before calling super.onCreate; otherwise the optional managers are never added.
        if (usesDefaultLayout()) {
            setContentView(LayoutIds.mainLayout);
        }

        navDelegate.attach(this);
    }

    @Override
    public void onDestroy() {
        // The super call runs first, then every non-empty manager is told it is being removed.
        super.onDestroy();
        navDelegate.dispatchDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        navDelegate.dispatchPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        navDelegate.dispatchPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        navDelegate.dispatchResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        navDelegate.dispatchStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        navDelegate.dispatchStop();
    }
}
