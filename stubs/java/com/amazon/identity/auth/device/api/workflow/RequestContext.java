/* Stand-in for Login with Amazon: binds interactive authorization to an activity and its listener. */
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public final class RequestContext {

    private final Activity activity;
    private AuthorizeListener listener;
    private Runnable pending;

    private RequestContext(Activity activity) {
        this.activity = activity;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    /** Queues an outcome for the listener; it is handed over now on the main thread, or at the next onResume. */
    public synchronized void post(Runnable outcome) {
        pending = outcome;
        activity.runOnUiThread(this::onResume);
    }

    public void onResume() {
        Runnable outcome;
        synchronized (this) {
            outcome = pending;
            pending = null;
        }
        if (outcome != null) {
            outcome.run();
        }
    }
}
