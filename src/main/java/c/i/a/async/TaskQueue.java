/*
 * Holds runnables with an optional delay and runs them on one long-lived loop submitted to a
 * TaskExecutor. attach stores the executor and starts the loop once: executor.start() reserves a
 * thread, then the QueueLoop is executed and marks the queue started. Each pass runs every due
 * entry in queue order, drops cancelled ones, then sleeps 5 ms. An interrupt ends the loop and
 * calls executor.stop().
 */
package c.i.a.async;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queue of runnables, run in turn (after their delay) by a loop on a thread of the TaskExecutor.
 */
public final class TaskQueue
{
    /**
     * FIFO of pending entries. The loop removes an entry through its iterator only when that entry
     * is due.
     */
    private final LinkedBlockingQueue<QueuedTask> queue;
    /**
     * Set true by the running loop and cleared when it sees an interrupt; attach and resume check
     * it.
     */
    private AtomicBoolean started;
    private AtomicBoolean paused;

    private TaskExecutor executor;
    private Thread thread;

    TaskQueue()
    {
        started = new AtomicBoolean(false);
        paused = new AtomicBoolean(false);
        queue = new LinkedBlockingQueue<QueuedTask>();
    }

    private void stopExecutor()
    {
        executor.stop();
    }

    private void start()
    {
        // started is set by the loop itself, not here, so it stays false until the loop thread
        // begins running.
        if(!started.get())
        {
            executor.start();
            executor.execute(new QueueLoop());
        }

        resume();
    }

    final void attach(final TaskExecutor executor)
    {
        // Only an attach made before the loop runs takes effect; later calls keep the original
        // executor.
        if(!started.get())
        {
            this.executor = executor;
            start();
        }
    }

    public final void post(final Runnable task)
    {
        // A delay of 0 makes the entry due on the next pass.
        queue.add(new QueuedTask(task, System.currentTimeMillis(), 0));
    }

    public final void postDelayed(final Runnable task, final long delayMillis)
    {
        // Example: an entry posted at 1000 ms with delay 100 runs on the first pass whose start
        // time is 1100 ms or later.
        queue.add(new QueuedTask(task, System.currentTimeMillis(), delayMillis));
    }

    public final void remove(final Runnable task)
    {
        // Matching entries are only flagged. The loop discards them on its next pass without
        // running them.
        for(QueuedTask queuedTask : queue)
        {
            if(queuedTask.task == task)
            {
                queuedTask.cancel();
            }
        }
    }

    public final void resume()
    {
        if(started.get())
        {
            paused.compareAndSet(true, false);
        }
    }

    private static final class QueuedTask
    {
        private final AtomicBoolean cancelled;
        private final Runnable task;
        private final long createdAt;
        private final long delay;

        QueuedTask(Runnable task, long createdAt, long delay)
        {
            this.task = task;
            this.createdAt = createdAt;
            this.delay = delay;
            cancelled = new AtomicBoolean(false);
        }


        final void cancel()
        {
            cancelled.set(true);
        }

        final boolean isCancelled()
        {
            return cancelled.get();
        }

        final boolean isDue(final long currentTime)
        {
            // Cancelled entries count as due, so the loop removes them.
            return isCancelled() || delay == 0 || currentTime - createdAt >= delay;
        }

        final public void execute()
        {
            task.run();
        }
    }

    private final class QueueLoop implements Runnable
    {
        /**
         * Taken once per pass, and every entry in that pass is checked against it.
         */
        private long lastRun;

        private boolean checkInterrupted()
        {
            // Thread.interrupted clears the flag, so the loop exits once and hands its reserved
            // thread back through stopExecutor.
            if(Thread.interrupted())
            {
                started.set(false);
                stopExecutor();
                return true;
            }

            return false;
        }

        @Override public final void run()
        {
            thread = Thread.currentThread();
            // Marks the queue started from the loop thread; attach calls after this point are
            // ignored.
            started.set(true);

            while(started.get())
            {
                if(checkInterrupted())
                {
                    return;
                }

                if(!paused.get())
                {
                    if(!queue.isEmpty())
                    {
                        lastRun = System.currentTimeMillis();
                        final Iterator<QueuedTask> taskIterator = queue.iterator();
                        while(taskIterator.hasNext())
                        {
                            if(checkInterrupted())
                            {
                                return;
                            }

                            if(paused.get())
                            {
                                continue;
                            }

                            final QueuedTask task = taskIterator.next();

                            if(task.isDue(lastRun))
                            {
                                // The entry leaves the queue whether or not it runs, so cancelled
                                // entries are dropped here.
                                taskIterator.remove();

                                if(!task.isCancelled())
                                {
                                    task.execute();
                                }
                            }
                        }

                    }
                }

                try
                {
                    Thread.sleep(5);
                }
                catch(Exception ignored)
                {
                    // sleep clears the interrupt flag when it throws. Restoring the flag lets the
                    // next checkInterrupted end the loop.
                    Thread.currentThread().interrupt();
                }

            }

        }

    }
}
