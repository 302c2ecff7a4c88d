/*
 * Dispatcher subclass whose getMode reports Mode.MAIN; getMainDispatcher creates it lazily.
 */
package app.eventbus;

public final class MainDispatcher extends Dispatcher
{
    @Override
    final Mode getMode()
    {
        return Mode.MAIN;
    }
}
