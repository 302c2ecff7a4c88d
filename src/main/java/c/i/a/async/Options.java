/*
 * Holds tuning values that TaskManager copies with clone() before resolving defaults, and defines
 * the two Scheduler implementations TaskManager chooses between. QueueScheduler forwards every
 * call to its own TaskQueue, whose loop occupies a pool thread once attached. HandlerScheduler
 * posts to a Handler bound to the main Looper and ignores attach.
 */
package c.i.a.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Settings for TaskManager.
 */
public class Options implements Cloneable
{
    /**
     * Core pool size; the CPU count + 1 when null.
     */
    public Integer corePoolSize = null;
    /**
     * Maximum pool size; twice the CPU count + 1 when null.
     */
    public Integer maxPoolSize = null;
    /**
     * Lets core threads time out.
     */
    public boolean allowCoreTimeout = false;
    /**
     * Keep-alive time of idle threads in milliseconds.
     */
    public long keepAliveMillis = 3000;
    /**
     * When set, scheduled runnables go through a TaskQueue instead of a main-thread Handler.
     */
    public boolean useMainThread = false;

    @Override
    public Options clone()
    {
        Options options = this;

        try
        {
            // Because Options implements Cloneable, super.clone cannot throw here, so a distinct
            // shallow copy is returned. TaskManager.configure relies on this when it writes
            // resolved pool sizes into the copy.
            options = (Options)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        return options;
    }

    public static final class QueueScheduler extends Scheduler
    {
        /**
         * There is one queue per scheduler. Its loop starts on the first attach, and TaskQueue
         * ignores later attaches.
         */
        private final TaskQueue queue = new TaskQueue();
        
        public QueueScheduler()
        {
        }

        @Override
        public final void attach(final TaskExecutor executor)
        {
            queue.attach(executor);
        }

        @Override
        public final void post(final Runnable task)
        {
            queue.post(task);
        }

        @Override
        public final void postDelayed(final Runnable task, final long delayMillis)
        {
            queue.postDelayed(task, delayMillis);
        }

        @Override
        public final void remove(final Runnable task)
        {
            // Cancels every queued entry holding this exact Runnable, compared by identity, not by
            // equals.
            queue.remove(task);
        }
    }

    public static final class HandlerScheduler extends Scheduler
    {
        private final Handler handler;

        public HandlerScheduler()
        {
            // Bound to the main Looper, so posted runnables run on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public final void post(final Runnable task)
        {
            handler.post(task);
        }

        /**
         * There is no loop to start, since the main Looper already drives this Handler.
         */
        @Override
        public void attach(final TaskExecutor executor)
        {
        }

        @Override
        public final void postDelayed(final Runnable task, final long delayMillis)
        {
            handler.postDelayed(task, delayMillis);
        }

        @Override
        public final void remove(final Runnable task)
        {
            // removeCallbacks drops all pending posts of this Runnable, delayed or not.
            handler.removeCallbacks(task);
        }

        public final Handler getHandler()
        {
            return handler;
        }
    }
}
