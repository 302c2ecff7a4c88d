package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.garnolix.androidsdk.GarnoLixCallback;

/**
 * Base of the network checks: runs check() and reports the task's state to the service.
 */
public abstract class CheckTask extends AnalysisTask {

    protected final RealtimeClient client;
    protected final ScanConfig config;

    protected CheckTask(Context context, RealtimeClient client, ScanConfig config, String name) {
        super(context, name);
        this.client = client;
        this.config = config;
    }

    @Override
    protected final boolean execute() throws Exception {
        client.reportTaskState(name, "started");
        check();
        client.reportTaskState(name, isCancelled() ? "cancelled" : "finished");
        return true;
    }

    protected abstract void check() throws Exception;

    protected int timeoutMs() {
        return config != null ? config.getTimeoutMs() : 2000;
    }

    /**
     * Waits for an RPC reply on this worker thread; an empty list when none came in time.
     */
    protected static List<Object> await(RpcCall call, int timeoutMs) throws InterruptedException {
        final AtomicReference<List<Object>> reply = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        call.start(new GarnoLixCallback<List<Object>>() {
            @Override
            public void onResponse(List<Object> result) {
                reply.set(result);
                latch.countDown();
            }
        });
        latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        List<Object> result = reply.get();
        return result != null ? result : Collections.emptyList();
    }

    protected interface RpcCall {
        void start(GarnoLixCallback<List<Object>> callback);
    }
}
