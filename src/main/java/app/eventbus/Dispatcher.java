/*
 * Holds two lazily created static dispatchers, a MainDispatcher and a CurrentMode, each built on
 * its first request and reused afterward. Subclasses report which Mode they represent through
 * getMode.
 */
package app.eventbus;

public abstract class Dispatcher
{
    private static MainDispatcher mainDispatcher;
    private static CurrentMode threadDispatcher;

    enum Mode { MAIN, THREAD, CURRENT }

    public static CurrentMode  getThreadDispatcher()
    {
        if(threadDispatcher == null)
        {
            threadDispatcher = new CurrentMode();
        }

        return threadDispatcher;
    }

    public static MainDispatcher getMainDispatcher()
    {
        if(mainDispatcher == null)
        {
            mainDispatcher = new MainDispatcher();
        }

        return mainDispatcher;
    }

    abstract Mode getMode();
}
