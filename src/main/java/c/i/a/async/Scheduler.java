package c.i.a.async;

/**
 * Posts runnables, now or after a delay, and removes them again.
 */
public abstract class Scheduler<T extends TaskExecutor>
{
    /**
     * TaskManager calls attach() with itself once its pool exists.
     */
    public abstract void attach(final T executor);

    public abstract void post(Runnable task);

    public abstract void postDelayed(Runnable task, long delayMillis);

    public abstract void remove(Runnable task);
}
