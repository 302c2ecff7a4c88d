/*
 * Keeps one lazily created shared instance that holds a set of registered views; registering a
 * view twice stores it once, and each view stays referenced until it is unregistered.
 */
package com.cyritro.ui.view;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public final class ViewTracker {

    private static ViewTracker instance;

    private Set<View> views = new HashSet<>();

    private boolean enabled = false;

    private ViewTracker() {

    }

    public static ViewTracker getInstance() {
        if (instance == null) {
            instance = new ViewTracker();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void register(View view) {
        views.add(view);
    }

    public void unregister(View view) {
        views.remove(view);
    }

}
