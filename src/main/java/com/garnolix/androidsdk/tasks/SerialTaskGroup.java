package com.garnolix.androidsdk.tasks;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;

/**
 * Runs its tasks one after another. A failed task does not stop the ones after it.
 */
public class SerialTaskGroup extends TaskGroup {

    private int next;
    private boolean allSucceeded = true;

    public SerialTaskGroup(Context context, String name) {
        super(context, name);
    }

    @Override
    protected void begin() {
        GarnoLixCallback<Pair<AnalysisTask, Boolean>> onDone = new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
            @Override
            public void onResponse(Pair<AnalysisTask, Boolean> result) {
                allSucceeded &= result.second;
                startNext();
            }
        };
        for (AnalysisTask task : tasks) {
            task.setCallback(onDone);
        }
        next = 0;
        startNext();
    }

    private void startNext() {
        if (isCancelled()) {
            finish(false);
        } else if (next >= tasks.size()) {
            finish(allSucceeded);
        } else {
            tasks.get(next++).start();
        }
    }
}
