/*
 * Retry step for a bulk request whose reply was empty, unparsable or unsuccessful. Under the
 * HttpApi lock it reinserts the batch at the head in its original order, halves the batch size
 * with a floor of one, clears busy and drains again.
 */
package com.garnolix.androidsdk.protocol;

import com.garnolix.androidsdk.SafeRunnable;

class BulkRetryTask extends SafeRunnable {
    final BulkResponseListener listener;

    BulkRetryTask(BulkResponseListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void execute() {
        synchronized (listener.httpApi) {
            for (int index = listener.list.size() - 1;index >= 0;index--)
                listener.httpApi.queue.addFirst(listener.list.get(index));
            listener.httpApi.batchSize = Math.max(1, listener.list.size() / 2);
            // BulkResponseListener leaves busy set on its failure paths, so it must be cleared
            // here or drainQueue would do nothing.
            listener.httpApi.busy = false;
            listener.httpApi.drainQueue();
        }
    }
}
