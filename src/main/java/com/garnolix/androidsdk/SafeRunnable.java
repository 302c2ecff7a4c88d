package com.garnolix.androidsdk;

import com.garnolix.androidsdk.helpers.Logger;

/**
 * Runnable whose exceptions are logged instead of taking down the thread it runs on.
 */
public abstract class SafeRunnable implements Runnable {

    public abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            Logger.warn("SafeRunnable", "uncaught exception", e);
        }
    }
}
