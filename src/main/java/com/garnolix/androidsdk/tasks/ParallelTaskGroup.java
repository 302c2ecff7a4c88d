package com.garnolix.androidsdk.tasks;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;

/**
 * Starts all of its tasks at once and finishes when the last one does.
 */
public class ParallelTaskGroup extends TaskGroup {

    private int remaining;
    private boolean allSucceeded = true;

    public ParallelTaskGroup(Context context, String name) {
        super(context, name);
    }

    @Override
    protected void begin() {
        remaining = tasks.size();
        if (remaining == 0) {
            finish(true);
            return;
        }
        for (AnalysisTask task : tasks) {
            task.setCallback(new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
                @Override
                public void onResponse(Pair<AnalysisTask, Boolean> result) {
                    allSucceeded &= result.second;
                    if (--remaining == 0) {
                        finish(allSucceeded && !isCancelled());
                    }
                }
            });
        }
        for (AnalysisTask task : tasks) {
            task.start();
        }
    }
}
