/*
 * Runs work on one static ThreadPoolExecutor shared through a lazily created singleton, plus two
 * AsyncTask helpers that bypass that pool. Construction resolves Options into core and maximum
 * sizes and picks a Scheduler, stored in the static hook. It then creates the pool and attaches
 * the scheduler. A QueueScheduler's TaskQueue calls start() and stop() around its loop, widening
 * and narrowing the pool by one thread each time. executeChained runs a task on the pool and, if
 * it returns normally, posts its callback through the hook; pendingTasks tracks those chains while
 * they are queued or running.
 */
package c.i.a.async;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that runs tasks on a shared thread pool.
 */
@TargetApi(9)
public final class TaskManager implements TaskExecutor
{
    /**
     * Set to true only by createExecutor and never cleared in this class; ensureStarted and
     * startPool check it before building the pool.
     */
    private static final AtomicBoolean started;
    /**
     * Concurrent set of ChainedTasks that are queued or running; each one removes itself when its
     * run finishes.
     */
    private static final Set<ChainedTask> pendingTasks = Collections.newSetFromMap(new ConcurrentHashMap<ChainedTask, Boolean>());
    private static TaskManager instance;
    private static ThreadPoolExecutor executor;
    /**
     * coreSize and maxSize hold the sizes resolved from Options, and configure replaces these
     * starting values. activeCount counts open start() calls from TaskQueue loops and is added on
     * top of both sizes.
     */
    private final AtomicInteger coreSize = new AtomicInteger(1),
            maxSize = new AtomicInteger(3),
            activeCount = new AtomicInteger(0);
    /**
     * Static, so the singleton and every ChainedTask share the scheduler chosen by the most recent
     * configure.
     */
    private static Scheduler hook = null;
    private Options options;

    static
    {
        started = new AtomicBoolean(false);
    }

    private TaskManager(final Options config)
    {
        // created but never kept
        new ConcurrentHashMap<>();
        // configure must run first, because startPool reads options and the resolved sizes, and
        // options stays null until configure sets it.
        configure(config);
        startPool();
    }

    /**
     * Runs the callback's background part on an AsyncTask, then its success part.
     */
    public static void runWithCallback(final Callback callback)
    {
        // AsyncTask runs doInBackground off the main thread and onPostExecute on the main thread
        // afterward. A null callback makes both steps do nothing.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                if(callback != null)
                {
                    callback.onBackground();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if(callback != null)
                {
                    callback.onSuccess();
                }
            }
        }.execute();
    }

    public static void runOnBackground(final Runnable runnable)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // runnable must be non-null. It runs on the AsyncTask's worker, not on this
                // class's pool.
                runnable.run();
                return null;
            }
        }.execute();
    }

    private void ensureStarted()
    {
        if(!started.get())
        {
            startPool();
        }
    }

    @SuppressWarnings("unused")
    @Deprecated
    public static Handler getMainHandler()
    {
        // Returns the scheduler's own main-looper Handler when a HandlerScheduler is installed;
        // otherwise it builds a new Handler on each call.
        if(hook != null && hook instanceof Options.HandlerScheduler)
        {
            return ((Options.HandlerScheduler)hook).getHandler();
        }
        else
        {
            return new Handler(Looper.getMainLooper());
        }
    }

    public static TaskManager getInstance()
    {
        // The first call builds the instance with default Options, so both pool sizes come from
        // the CPU count.
        if(instance == null)
        {
            instance = new TaskManager(new Options());
        }

        return instance;
    }

    public static Scheduler getScheduler()
    {
        // When no hook exists yet, a fresh HandlerScheduler is returned but not stored.
        return hook == null ? new Options.HandlerScheduler() : hook;
    }

    /**
     * @param asyncSendOnly
     *         ignored
     *
     * @return TaskManager The only instance
     *
     * @deprecated use {@link #getInstance()}
     */
    @Deprecated
    public static TaskManager getInstanceCompat(final boolean asyncSendOnly)
    {
        return getInstance();
    }

    private void createExecutor(final int poolSize, final int maxSize, final boolean allowCoreTimeOut, final long keepAliveTimeMillis)
    {
                // With an unbounded deque, tasks wait in the queue once all core threads are busy.
                executor = new ThreadPoolExecutor(poolSize, maxSize, keepAliveTimeMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
        executor.allowCoreThreadTimeOut(allowCoreTimeOut);
        // The flag is set only after executor has been assigned.
        started.set(true);
    }

    private void configure(final Options config)
    {
        // Works on a copy, so the defaults written below never reach the caller's Options object.
        options = config.clone();

        boolean poolChanged = false;

        if(options.corePoolSize == null || options.maxPoolSize == null)
        {
            final int cores = CpuInfo.countCpuCores();
            // Example: with 4 cores and both sizes null, core becomes 5 and max becomes 9. A size
            // the caller set is kept as given.
            options.corePoolSize = options.corePoolSize == null ? cores + 1 : options.corePoolSize;
            options.maxPoolSize = options.maxPoolSize == null ? (cores * 2) + 1 : options.maxPoolSize;

        }

        // The Integer is unboxed here. poolChanged is flagged only when a resolved size differs
        // from the current atomic value.
        if(coreSize.get() != options.corePoolSize)
        {
            coreSize.set(options.corePoolSize);
            poolChanged = true;
        }

        if(maxSize.get() != options.maxPoolSize)
        {
            maxSize.set(options.maxPoolSize);
            poolChanged = true;
        }

        // An existing scheduler of the wanted type is kept, so a QueueScheduler's queue and loop
        // survive reconfiguration.
        if(options.useMainThread)
        {
            if(hook == null || hook instanceof Options.HandlerScheduler)
            {
                hook = new Options.QueueScheduler();
            }
        }
        else
        {
            if(hook == null || hook instanceof Options.QueueScheduler)
            {
                hook = new Options.HandlerScheduler();
            }
        }

        // Once the pool exists, the scheduler is attached right away. On first construction
        // started is false, so startPool attaches it instead.
        if(started.get())
        {
            hook.attach(this);
        }

        // These settings apply only to an existing pool; otherwise createExecutor reads the same
        // options values when it builds one.
        if(executor != null)
        {
            executor.allowCoreThreadTimeOut(options.allowCoreTimeout);
            // The keep-alive time changes only when core timeout is on and the value is positive.
            if(options.allowCoreTimeout && options.keepAliveMillis > 0)
            {
                executor.setKeepAliveTime(options.keepAliveMillis, TimeUnit.MILLISECONDS);
            }

            if(poolChanged)
            {
                updatePoolSize();
            }
        }
    }

    /**
     * Each start() adds one to the core size and the maximum. For example, a max of 9 with one
     * TaskQueue loop gives 10.
     */
    private void updatePoolSize()
    {
        final int active = activeCount.get();
        final int newMax = maxSize.get() + active;
        // setMaximumPoolSize rejects a value below the current core size. So when the new max
        // still covers the current core, max is set first; otherwise core is lowered first.
        // Example: core 6 and max 10, then stop() with sizes 5 and 9 and no active loops: 9 ≥ 6,
        // so max becomes 9 and then core becomes 5.
        if(newMax >= executor.getCorePoolSize())
        {
            executor.setMaximumPoolSize(newMax);
            executor.setCorePoolSize(coreSize.get() + active);
        }
        else
        {
            executor.setCorePoolSize(coreSize.get() + active);
            executor.setMaximumPoolSize(newMax);
        }
    }

    @Override
    public final void stop()
    {
        // TaskQueue calls this when its loop ends, handing back the extra thread it reserved.
        activeCount.decrementAndGet();
        updatePoolSize();
    }

    @Override
    public final void start()
    {
        // TaskQueue calls this before it submits its loop. Core and max rise by one, so the
        // long-running loop does not shrink the threads left for other tasks.
        activeCount.incrementAndGet();
        updatePoolSize();
    }

    @Override
    public final void execute(Runnable runnable)
    {
        // Builds the pool on demand if nothing has started it yet.
        ensureStarted();
        executor.execute(runnable);
    }

    public final void executeChained(final Runnable task, final Runnable callback)
    {
        ensureStarted();
        final ChainedTask chainedTask = new ChainedTask(task, callback);
        // The entry is added before submission, so it exists before run's finally can remove it.
        // Adding it afterward could leave a finished task in the set.
        pendingTasks.add(chainedTask);
        execute(chainedTask);
    }

    public final void startPool()
    {
        // only if the pool hasn't been started
        if(!started.get())
        {
            // The pool is created before attaching, because attaching a QueueScheduler calls
            // start() and execute(), and both need the executor.
            createExecutor(coreSize.get(), maxSize.get(), options.allowCoreTimeout, options.keepAliveMillis);

            if(hook != null)
            {
                hook.attach(this);
            }

        }

    }

    /**
     * Callback for runWithCallback.
     */
    public interface Callback
    {
        /**
         * Runs on the main thread, in onPostExecute, after onBackground returns.
         */
        void onSuccess();

        /**
         * Runs on the AsyncTask worker thread, before onSuccess.
         */
        void onBackground();
    }

    private static final class ChainedTask implements Runnable
    {
        private final Runnable task;
        private final Runnable callback;

        public ChainedTask(final Runnable task, final Runnable callback)
        {
            this.task = task;
            this.callback = callback;
        }

        @Override public final void run()
        {
            try
            {
                task.run();
                // The callback is posted only when task.run returns normally, and the finally
                // removes the entry either way. Posting goes through the current static hook, so
                // with a HandlerScheduler the callback runs on the main thread.
                hook.post(callback);
            }
            finally
            {
                pendingTasks.remove(this);
            }
        }
    }
}
