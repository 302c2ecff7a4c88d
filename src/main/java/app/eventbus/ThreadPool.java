/*
 * Holds the process-wide ThreadPoolExecutor and the Scheduler poster used by the event bus, both
 * in static fields behind a single instance. getInstance creates that instance on first use and,
 * on later calls, reapplies a new PosterConfig. A reapplied config may resize the pool and swap
 * the poster between its main-thread and background kinds. The executor is created lazily by
 * ensureStarted, which execute calls before every submission. start and stop keep a count of
 * active tasks that widens the maximum pool size.
 */
package app.eventbus;

import android.annotation.TargetApi;

import c.i.a.async.CpuInfo;
import c.i.a.async.Scheduler;
import c.i.a.async.TaskExecutor;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(9)
final class ThreadPool implements TaskExecutor {
    private static ThreadPool instance;
    private static ThreadPoolExecutor executor;
    private static Scheduler poster;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Initial values 1 and 3 are replaced by setConfig before the executor is built, since the
     * constructor calls setConfig first.
     */
    private final AtomicInteger corePoolSize = new AtomicInteger(1);
    private final AtomicInteger maxPoolSize = new AtomicInteger(3);
    /**
     * Number of start calls minus stop calls; each active task adds one to the maximum pool size.
     */
    private final AtomicInteger activeTasks = new AtomicInteger(0);
    private PosterConfig config;

    private ThreadPool(PosterConfig config) {
        this.setConfig(config);
        this.ensureStarted();
    }

    /**
     * Builds the static executor once; the flag is static, so every later call reuses the same
     * executor.
     */
    private void ensureStarted() {
        if (!initialized.get()) {
            this.applyConfig();
        }
    }

    public static ThreadPool getDefault() {
        if (ThreadPool.instance == null) {
            ThreadPool.instance = new ThreadPool(new PosterConfig());
        }
        return ThreadPool.instance;
    }

    public static ThreadPool getInstance(PosterConfig config) {
        // A null config is replaced with defaults, and core threads are prestarted only when the
        // instance is first created.
        if (config == null) {
            config = new PosterConfig();
        }
        if (ThreadPool.instance == null) {
            ThreadPool.instance = new ThreadPool(config);
            if (config.prestartCore) {
                // executor is already set here because the constructor's setConfig submitted a
                // task, which built it.
                executor.prestartAllCoreThreads();
            }
        } else {
            instance.setConfig(config);
        }
        return ThreadPool.instance;
    }

    public static ThreadPool getDefaultForMode(boolean toast) {
        return getDefault();
    }

    public static Scheduler getPoster() {
        // Lazily creates a MainPoster if setConfig has not chosen a poster yet.
        if (ThreadPool.poster == null) {
            ThreadPool.poster = new PosterConfig.MainPoster();
        }
        return ThreadPool.poster;
    }

    private void applyConfig() {
        this.createExecutor(this.corePoolSize.get(), this.maxPoolSize.get(), this.config.allowCoreTimeout,
                this.config.keepAliveMs);
    }

    private void createExecutor(final int corePoolSize, final int maxPoolSize, final boolean timeoutCore,
            final long keepAliveMs) {
        // Tasks wait in a LinkedBlockingDeque created without a capacity bound.
        ThreadPool.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMs,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque());
        ThreadPool.executor.allowCoreThreadTimeOut(timeoutCore);
        initialized.set(true);
    }

    /**
     * Works on a clone: fills null sizes from the core count, records size changes, picks the
     * poster type, then attaches the poster and updates the running executor.
     */
    private void setConfig(final PosterConfig config) {
        boolean poolChanged = false;
        this.config = config.clone();
        if (this.config.corePoolSize == null || this.config.maxPoolSize == null) {
            final int cpus = CpuInfo.countCpuCores();
            // Example: with 4 cores, null sizes become core 5 and max 9.
            this.config.corePoolSize = ((this.config.corePoolSize == null) ? (cpus + 1) : this.config.corePoolSize);
            this.config.maxPoolSize = ((this.config.maxPoolSize == null) ? (cpus * 2 + 1) : this.config.maxPoolSize);
        }
        if (this.corePoolSize.get() != this.config.corePoolSize) {
            this.corePoolSize.set(this.config.corePoolSize);
            poolChanged = true;
        }
        if (this.maxPoolSize.get() != this.config.maxPoolSize) {
            this.maxPoolSize.set(this.config.maxPoolSize);
            poolChanged = true;
        }
        if (this.config.useAsyncPoster) {
            // A poster of the wanted type is kept; only a missing poster or one of the other type
            // is replaced.
            if (ThreadPool.poster == null || ThreadPool.poster instanceof PosterConfig.MainPoster) {
                ThreadPool.poster = new PosterConfig.AsyncPoster();
            }
        } else if (ThreadPool.poster == null || ThreadPool.poster instanceof PosterConfig.AsyncPoster) {
            ThreadPool.poster = new PosterConfig.MainPoster();
        }

        // attach runs as a pool task; on the first call, execute also creates the executor before
        // the block below reads it.
        this.execute(new Runnable()
        {
            @Override
            public void run()
            {
                poster.attach(ThreadPool.this);
            }

        });

        if (ThreadPool.executor != null) {
            ThreadPool.executor.allowCoreThreadTimeOut(this.config.allowCoreTimeout);
            // Keep-alive is updated only together with core timeout; otherwise the value given at
            // creation stays.
            if (this.config.allowCoreTimeout && this.config.keepAliveMs > 0L) {
                ThreadPool.executor.setKeepAliveTime(this.config.keepAliveMs, TimeUnit.MILLISECONDS);
            }
            if (poolChanged) {
                this.adjustPoolSize();
            }
        }
    }

    @Override
    public final void start() {
        // Each start raises the allowed maximum by one, and each stop lowers it again through
        // adjustPoolSize.
        this.activeTasks.incrementAndGet();
        this.adjustPoolSize();
    }

    @Override
    public final void stop() {
        this.activeTasks.decrementAndGet();
        this.adjustPoolSize();
    }

    /**
     * Raises the maximum first if the new core size exceeds it, then sets the core. The maximum
     * becomes max(core, maxPoolSize + activeTasks), so core 5, max 9 and 2 active tasks give 11.
     */
    private void adjustPoolSize() {
        if (ThreadPool.executor.getCorePoolSize() != this.corePoolSize.get()) {
            if (this.corePoolSize.get() > ThreadPool.executor.getMaximumPoolSize()) {
                ThreadPool.executor.setMaximumPoolSize(this.corePoolSize.get());
            }
            ThreadPool.executor.setCorePoolSize(this.corePoolSize.get());
        }
        if (ThreadPool.executor.getMaximumPoolSize() != this.maxPoolSize.get() + this.activeTasks.get()) {
            ThreadPool.executor.setMaximumPoolSize(
                    Math.max(this.corePoolSize.get(), this.maxPoolSize.get() + this.activeTasks.get()));
        }
    }

    @Override
    public final void execute(final Runnable command) {
        // Creates the executor if it does not exist yet, so execute can be the first call made on
        // the pool.
        this.ensureStarted();
        ThreadPool.executor.execute(command);
    }
}
