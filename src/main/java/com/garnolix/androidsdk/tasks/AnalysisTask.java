package com.garnolix.androidsdk.tasks;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.helpers.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One step of an analysis. start() runs execute() on a worker thread; when it ends, or when the
 * task is cancelled, every callback given to setCallback hears (task, success) once, on the
 * looper of the thread that called start().
 */
public abstract class AnalysisTask {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected final Context context;
    protected final String name;

    private final List<GarnoLixCallback<Pair<AnalysisTask, Boolean>>> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean cancelled;
    private boolean finished;
    private Handler handler;

    protected AnalysisTask(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Adds a completion callback; earlier ones stay registered.
     */
    public void setCallback(GarnoLixCallback<Pair<AnalysisTask, Boolean>> callback) {
        callbacks.add(callback);
    }

    public String getName() {
        return name;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void start() {
        handler = GarnoLixCallback.getHandler();
        if (cancelled) {
            finish(false);
            return;
        }
        begin();
    }

    /**
     * Runs execute() on a worker thread. Groups override this to start their children.
     */
    protected void begin() {
        executor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                boolean success;
                try {
                    success = AnalysisTask.this.execute();
                } catch (Exception e) {
                    Logger.warn("AnalysisTask", name, "failed:", e);
                    success = false;
                }
                finish(success && !cancelled);
            }
        });
    }

    /**
     * The work of the task; true when it ran to the end.
     */
    protected abstract boolean execute() throws Exception;

    public void cancel() {
        cancelled = true;
        onCancel();
        if (handler != null) {
            finish(false);
        }
    }

    protected void onCancel() {
    }

    protected final void finish(final boolean success) {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        Handler target = handler != null ? handler : GarnoLixCallback.getHandler();
        target.post(new SafeRunnable() {
            @Override
            public void execute() {
                Logger.debug("AnalysisTask", name, "finished, success:", success);
                for (GarnoLixCallback<Pair<AnalysisTask, Boolean>> callback : callbacks) {
                    callback.onResponse(Pair.create(AnalysisTask.this, success));
                }
            }
        });
    }
}
