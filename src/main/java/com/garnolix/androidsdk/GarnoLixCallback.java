package com.garnolix.androidsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Result callback used throughout the SDK. postResponse delivers the result on the thread of the
 * given handler.
 */
public abstract class GarnoLixCallback<T> {

    public abstract void onResponse(T t);

    /**
     * A handler on the calling thread's looper, or on the main looper for threads without one
     * (the task and socket threads).
     */
    public static Handler getHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void postResponse(Handler handler, final T t) {
        handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                onResponse(t);
            }
        });
    }
}
