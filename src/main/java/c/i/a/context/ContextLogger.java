/*
 * Logger bound to one ConfigBase. Its caller-style and error methods tag output with that config's
 * class name and log only while the config's isEnabled is true.
 */
package c.i.a.context;

import c.i.a.async.Logger;

public final class ContextLogger extends Logger
{
    private final ConfigBase base;

    public ContextLogger(final ConfigBase config)
    {
        base = config;
    }

    @Override public final void debugCaller(String message)
    {
        debugTaggedText(base, message);
    }

    @Override public final void warnCaller(String message)
    {
        warnText(base, message);
    }


    public final void logError(String message)
    {
        errorText(base, message);
    }
}
