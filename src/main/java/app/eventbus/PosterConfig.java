/*
 * Executor and poster settings read by ThreadPool, plus the two Scheduler implementations it
 * chooses between. AsyncPoster runs posted tasks on a TaskRunner started on the pool, while
 * MainPoster uses a Handler bound to the main Looper. useAsyncPoster selects AsyncPoster in
 * ThreadPool.setConfig, and EventBus also uses it to route delayed CURRENT-mode events through its
 * queue thread.
 */
package app.eventbus;

import android.os.Handler;
import android.os.Looper;

import c.i.a.async.Scheduler;
import c.i.a.async.TaskExecutor;

public class PosterConfig implements Cloneable
{
    /**
     * Null sizes let ThreadPool derive them from the CPU core count.
     */
    public Integer corePoolSize;
    public Integer maxPoolSize;
    public boolean prestartCore;
    public boolean allowCoreTimeout;
    public long keepAliveMs;
    public boolean useAsyncPoster;

    {
        corePoolSize = null;
        maxPoolSize = null;
        prestartCore = true;
        allowCoreTimeout = false;
        // Passed in when the executor is created; on later reconfiguration it is applied only when
        // allowCoreTimeout is true and the value is positive.
        keepAliveMs = 3000L;
        useAsyncPoster = false;
    }

    @Override
    public PosterConfig clone()
    {
        PosterConfig config;

        try
        {
            config = (PosterConfig) super.clone();
        } catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            config = this;
        }

        return config;
    }

    public static final class AsyncPoster extends Scheduler
    {
        /**
         * Created together with the poster but not started until attach passes it an executor.
         */
        private final TaskRunner backgroundQueue = new TaskRunner();

        @Override
        public void attach(TaskExecutor executor)
        {
            backgroundQueue.start(executor);
        }

        @Override
        public void post(Runnable runnable)
        {
            backgroundQueue.post(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long delay)
        {
            backgroundQueue.postDelayed(runnable, delay);
        }

        @Override
        public void remove(Runnable runnable)
        {
            backgroundQueue.cancel(runnable);
        }
    }

    public static final class MainPoster extends Scheduler
    {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void attach(TaskExecutor taskExecutor)
        {
        }

        @Override
        public final void post(Runnable runnable)
        {
            handler.post(runnable);
        }

        @Override
        public final void postDelayed(Runnable runnable, long delay)
        {
            handler.postDelayed(runnable, delay);
        }

        @Override
        public final void remove(Runnable runnable)
        {
            handler.removeCallbacks(runnable);
        }
    }

}
