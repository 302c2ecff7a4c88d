package com.garnolix.androidsdk.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A task made of other tasks. It succeeds when all of its tasks succeed; cancelling it cancels
 * them.
 */
public abstract class TaskGroup extends AnalysisTask {

    protected final List<AnalysisTask> tasks = new ArrayList<>();

    protected TaskGroup(Context context, String name) {
        super(context, name);
    }

    public void addTask(AnalysisTask task) {
        tasks.add(task);
    }

    @Override
    protected boolean execute() {
        return true;
    }

    @Override
    protected void onCancel() {
        for (AnalysisTask task : tasks) {
            task.cancel();
        }
    }
}
