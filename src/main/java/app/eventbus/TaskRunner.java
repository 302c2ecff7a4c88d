/*
 * Runs posted Runnables one after another on a single worker that a TaskExecutor executes. post
 * and postDelayed add timestamped entries to a shared queue, and the worker polls that queue about
 * every 5 ms. The no-argument constructor starts nothing, so start must be called before queued
 * tasks run.
 */
package app.eventbus;

import c.i.a.async.TaskExecutor;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Handler-like runner that executes queued tasks on a worker thread.
 */
class TaskRunner {
    private final LinkedBlockingQueue<QueuedTask> queue;
    private volatile boolean running = false;
    private Thread thread;

    private TaskExecutor executor;

    /**
     * Starts the worker at once; start keeps this executor because the field is already set.
     */
    TaskRunner(TaskExecutor executor) {
        this.queue = new LinkedBlockingQueue<>();
        this.executor = executor;

        start(executor);
    }

    TaskRunner() {
        queue = new LinkedBlockingQueue<>();
    }

    private void terminate() {
        executor.stop();
    }

    public final Thread getThread() {
        return thread;
    }

    /**
     * Only the first non-null executor is kept, and a call made while running does nothing.
     */
    synchronized void start(TaskExecutor executor) {
        if (this.executor == null) this.executor = executor;
        if (!running) {
            running = true;
            this.executor.start();
            this.executor.execute(new Worker());
        }
    }

    /**
     * Stays false until the worker has begun and recorded its thread, even after start returns.
     */
    public final boolean isRunning() {
        return running && thread != null;
    }

    public final void post(Runnable task) {
        queue.add(new QueuedTask(task, System.currentTimeMillis(), 0));
    }

    public final void postDelayed(Runnable task, long delay) {
        queue.add(new QueuedTask(task, System.currentTimeMillis(), delay));
    }

    /**
     * Marks matching entries by identity; the worker removes them on its next pass without running
     * them.
     */
    public final void cancel(Runnable task) {
        for (QueuedTask queuedTask : queue) {
            if (queuedTask.task == task) queuedTask.cancel();
        }
    }

    TaskRunner(TaskExecutor executor, String name) {
        this(executor);
        // This is the first queue entry, so the worker thread is renamed before it runs tasks
        // posted later.
        post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(name);
            }
        });
    }

    private static final class QueuedTask {
        private final long delay, scheduledAt;
        private final Runnable task;
        private volatile boolean cancelled;

        QueuedTask(Runnable task, long scheduledAt, long delay) {
            this.task = task;
            this.scheduledAt = scheduledAt;
            this.delay = delay;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Cancelled entries count as due so they leave the queue. For example, a task posted at
         * 1000 with delay 200 is checked at 1150: 150 is less than 200, so it waits; at 1205 it
         * runs.
         */
        boolean isDue(long currentTime) {
            return delay == 0 || cancelled || currentTime - scheduledAt >= delay;
        }

        public void runTask() {
            task.run();
        }
    }

    private final class Worker implements Runnable {
        private long lastCheck;

        @Override
        public void run() {
            thread = Thread.currentThread();
            running = true;

            while (running) {
                // An interrupt, including one restored by the sleep handler below, ends the loop
                // and reaches terminate.
                if (Thread.interrupted()) {
                    running = false;
                    break;
                }

                if (!queue.isEmpty()) {
                    lastCheck = System.currentTimeMillis();
                    Iterator<QueuedTask> it = queue.iterator();

                    while (it.hasNext()) {
                        QueuedTask queuedTask = it.next();

                        if (queuedTask.isDue(lastCheck)) {
                            it.remove();
                            if (!queuedTask.isCancelled()) queuedTask.runTask();
                        }
                    }
                }

                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            terminate();
        }
    }
}
