package c.i.a.async;

/**
 * Executes runnables; start() and stop() bracket a long-running task.
 */
public interface TaskExecutor
{
    /**
     * TaskQueue calls start() before its loop and stop() when the loop is interrupted.
     */
    void start();

    void stop();

    void execute(Runnable task);
}
