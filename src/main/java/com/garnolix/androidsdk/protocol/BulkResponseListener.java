/*
 * Processes the server's reply to one bulk upload while holding the HttpApi lock. A null body,
 * unparsable JSON or a false success flag schedules a BulkRetryTask after 100 ms. Otherwise the
 * batch size grows, busy is cleared so the next batch goes out, and each command's callback, if
 * set, receives the whole reply object.
 */
package com.garnolix.androidsdk.protocol;

import android.os.Handler;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BulkResponseListener implements Response.Listener<String> {
    final HttpApi httpApi;
    final List<HttpApi.QueuedCommand> list;
    final Handler handler;

    BulkResponseListener(HttpApi httpApi, List<HttpApi.QueuedCommand> list, Handler handler) {
        this.httpApi = httpApi;
        this.list = list;
        this.handler = handler;
    }

    @Override
    public void onResponse(String response) {
        synchronized (httpApi) {
            if (response == null) {
                handler.postDelayed(new BulkRetryTask(this), 100);
                return;
            }

            final JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                // getBoolean throws when success is missing or not a boolean, which lands in the
                // catch below and is retried the same way.
                if (!jsonObject.getBoolean("success")) {
                    handler.postDelayed(new BulkRetryTask(this), 100);
                    return;
                }
            }
            catch (Exception e) {
                handler.postDelayed(new BulkRetryTask(this), 100);
                return;
            }

            {

                // Doubles toward what just worked, e.g. a batch of 4 allows 8 next time; Math.max
                // keeps a larger size already in place.
                httpApi.batchSize = Math.max(httpApi.batchSize, list.size() * 2);
                httpApi.busy = false;
                httpApi.drainQueue();

                for (HttpApi.QueuedCommand queuedCommand : list) {
                    if (queuedCommand.callback != null) {
                        try {
                            // Each callback gets the same full reply, and exceptions from
                            // callbacks are swallowed so the remaining ones still run.
                            queuedCommand.callback.onResponse(jsonObject);
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }
}
