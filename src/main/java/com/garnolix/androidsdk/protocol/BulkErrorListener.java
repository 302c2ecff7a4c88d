/*
 * Handles a network failure of one bulk upload. It logs the error, clears the shared busy flag on
 * the owning HttpApi, and schedules a BulkErrorRetryTask on the given handler to run 100 ms later.
 */
package com.garnolix.androidsdk.protocol;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.garnolix.androidsdk.helpers.Logger;

import java.util.List;

class BulkErrorListener implements Response.ErrorListener {
    final HttpApi httpApi;
    final Handler handler;
    final List<HttpApi.QueuedCommand> list;

    BulkErrorListener(HttpApi httpApi, Handler handler, List<HttpApi.QueuedCommand> list) {
        this.httpApi = httpApi;
        this.handler = handler;
        this.list = list;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.debug("GarnoLix:HttpApi", "analysisRequest error: " + error);
        // Cleared here because BulkErrorRetryTask does not reset it, and drainQueue would
        // otherwise return at once.
        httpApi.busy = false;
        handler.postDelayed(new BulkErrorRetryTask(this), 100);
    }
}
