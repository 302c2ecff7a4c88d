/*
 * Retry step after a failed bulk request. Under the HttpApi lock it puts the batch back at the
 * queue head in its original order, halves the batch size with a floor of one, and drains again.
 */
package com.garnolix.androidsdk.protocol;

import com.garnolix.androidsdk.SafeRunnable;

class BulkErrorRetryTask extends SafeRunnable {
    final BulkErrorListener listener;

    BulkErrorRetryTask(BulkErrorListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void execute() {
        synchronized (listener.httpApi) {
            // Walking backwards with addFirst keeps the order, so a failed batch A,B,C is again
            // A,B,C at the head.
            for (int index = listener.list.size() - 1;index >= 0;index--)
                listener.httpApi.queue.addFirst(listener.list.get(index));
            listener.httpApi.batchSize = Math.max(1, listener.list.size() / 2);
            listener.httpApi.drainQueue();
        }
    }
}
