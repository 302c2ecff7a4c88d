/*
 * Writes log lines through android.util.Log, or to standard output in a "D/Tag: message" form when
 * the Android Log stubs are not mocked. Most public methods first ask an Enableable whether
 * logging is on. They then build a tag from its simple class name and, in the tagged variants, the
 * name of the method that called the logger, found by walking a fresh stack trace past Logger
 * frames. The deprecated *Text methods wrap a string in a MessageSupplier and forward to the
 * supplier-based methods.
 */
package c.i.a.async;

import android.util.Log;

public class Logger
{
    /**
     * False unless the constructor's probe fails with the not-mocked error; when true, every
     * print* method and infoTaggedText write to System.out instead of Log.
     */
    private boolean useStdout;

    public Logger()
    {
        try
        {
            Log.e("AalLogger", "Logger Initialized.");
        }
        catch(final RuntimeException e)
        {
            // Under local JVM unit tests the stub android.jar throws a RuntimeException from Log
            // methods whose message mentions "not mocked", and that switches output to stdout. Any
            // other RuntimeException leaves useStdout false.
            useStdout = e.getMessage().contains("not mocked");
        }
    }

    private void printDebug(String logTag, String message)
    {
        if(useStdout)
        {
            // Example: tag "Worker" and message "started" print "D/Worker: started".
            System.out.println(Strings.concat("D/", logTag, ": ", message));
        }
        else
        {
            Log.d(logTag, message);
        }
    }

    private void printError(String logTag, String message)
    {
        if(useStdout)
        {
            System.out.println(Strings.concat("E/", logTag, ": ", message));
        }
        else
        {
            Log.e(logTag, message);
        }
    }

    private void printWarn(String logTag, String message)
    {
        if(useStdout)
        {
            System.out.println(Strings.concat("W/", logTag, ": ", message));
        }
        else
        {
            Log.w(logTag, message);
        }
    }

    private static StackTraceElement findCaller(Logger logger)
    {
        // The Exception is created here, so its stack trace begins with Logger frames, which
        // findCallerIn skips.
        return findCallerIn(logger, new Exception().getStackTrace());
    }

    /**
     * Returns the first frame from the top whose declaring class is neither this logger's runtime
     * class nor Logger. For a ContextLogger, the frames ContextLogger.debugCaller,
     * Logger.debugTaggedText, Logger.debugTagged and Logger.findCaller are all skipped. The frame
     * returned is therefore the code that called debugCaller. Returns null when every frame
     * belongs to those two classes.
     */
    private static StackTraceElement findCallerIn(final Logger logger, final StackTraceElement[] stack)
    {
        for(int i = 0;i < stack.length;i++)
        {
            if(!stack[i].getClassName().equals(logger.getClass().getName())
                    && !stack[i].getClassName().equals(Logger.class.getName()))
            {
                return stack[i];
            }
        }

        return null;
    }

    public void debug(final Enableable instance, final MessageSupplier message)
    {
        if(instance.isEnabled())
        {
            // Untagged variant: the tag is just the instance's simple class name, with no caller
            // method.
            printDebug(instance.getClass().getSimpleName(), message.getMessage());
        }
    }

    public void debugCaller(final String message)
    {
        // Not gated by any Enableable. The tag is only the calling method, for example "load()".
        printDebug(Strings.concat(findCaller(this).getMethodName(), "()"), message);
    }

    public void debugTagged(final Enableable instance, final MessageSupplier message)
    {
        if(instance.isEnabled())
        {
            // Ensure message isn't null
            if(message != null)
            {
                // Tag example: a Worker instance logging from its load method gives
                // "Worker.load()".
                printDebug(Strings.concat(instance.getClass().getSimpleName(), ".", findCaller(this).getMethodName(), "()"), message.getMessage());
            }
        }
    }

    public void error(final Enableable instance, final MessageSupplier message)
    {
        if(instance.isEnabled())
        {
            // Ensure message isn't null
            if(message != null)
            {
                printError(Strings.concat(instance.getClass().getSimpleName(), ".", findCaller(this).getMethodName(), "()"), message.getMessage());
            }
        }
    }

    public void warnCaller(final String message)
    {
        printWarn(Strings.concat(findCaller(this).getMethodName(), "()"), message);
    }

    public void warn(final Enableable instance, final MessageSupplier message)
    {
        if(instance.isEnabled())
        {
            // Ensure message isn't null
            if(message != null)
            {
                printWarn(Strings.concat(instance.getClass().getSimpleName(), ".", findCaller(this).getMethodName(), "()"), message.getMessage());
            }
        }
    }

    /**
     * @deprecated use text and supplier types
     */
    @Deprecated
    public void debugTaggedText(final Enableable instance, final String message)
    {
        // The four *Text methods differ only in the wrapper type; each supplier returns the string
        // unchanged.
        debugTagged(instance, new ValueMessage(message));
    }

    /**
     * @deprecated use text and supplier types
     */
    @Deprecated
    public void debugText(final Enableable instance, final String message)
    {
        debug(instance, new TextMessage(message));
    }

    /**
     * @deprecated use text and supplier types
     */
    @Deprecated
    public void errorText(final Enableable instance, final String message)
    {
        error(instance, new BodyMessage(message));
    }

    /**
     * @deprecated use text and supplier types
     */
    @Deprecated
    public void warnText(final Enableable instance, final String message)
    {
        warn(instance, new TagMessage(message));
    }

    /**
     * @deprecated use text and supplier types
     */
    @Deprecated
    public void infoTaggedText(final Enableable instance, final String message)
    {
        if(instance.isEnabled())
        {
            // Uses the same tag scheme as debugTagged. Info level has no print* helper, so the
            // stdout or Log choice is made inline here with an "I/" prefix.
            final String logTag = Strings.concat(instance.getClass().getSimpleName(), ".", findCaller(this).getMethodName(), "()");
            if(useStdout)
            {
                System.out.println(Strings.concat("I/", logTag, ": ", message));
            }
            else
            {
                Log.i(logTag, message);
            }
        }
    }
}
