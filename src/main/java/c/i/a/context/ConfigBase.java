/*
 * Base for configurations built around an Android Context that may also be a RequestBody or a
 * Supplier. The constructor inspects the context once. For a RequestBody it installs each non-null
 * listener from the abstract getters; for a Supplier it hands the dispatch callback to the
 * supplied Dispatcher. Flag bit 1 or 2 records which path ran. The flags also gate logging through
 * isEnabled, and the ContextLogger created last uses this object as its Enableable.
 */
package c.i.a.context;

import android.content.Context;

import app.callback.Callback;
import app.callback.Dispatcher;
import app.callback.Listeners;
import app.callback.OnCancel;
import app.callback.OnFailure;
import app.callback.OnProgress;
import app.callback.OnResponse;
import app.callback.OnRetry;
import app.callback.OnSuccess;
import app.callback.OnTimeout;
import app.callback.RequestBody;
import app.callback.Supplier;
import c.i.a.async.Enableable;

public abstract class ConfigBase implements Enableable
{
    private final Context context;
    private ContextLogger logger;
    private boolean initialized = false;
    /**
     * Bit field: bits 1 and 2 record the initialize path, bit 4 is read by isCompat, and 0x8000000
     * is read by isEnabled.
     */
    private int flags;

    public ConfigBase(final Context context)
    {
        this.context = context;

        // initialize runs from the constructor, so subclass overrides of the abstract getters run
        // before the subclass's own fields are assigned. getLogger() also still returns null at
        // that point. A null context skips initialize entirely.
        if(context != null)
        {
            initialize();
        }

        // With the base getFlags, bit 4 cannot be set yet, since flags start at 0 and initialize
        // adds only 1 or 2. This branch therefore acts only when getFlags or isCompat is
        // overridden.
        if(isCompat())
        {
            setFlags(getFlags() & ~4);
        }

        logger = new ContextLogger(this);
    }

    @Override public boolean isEnabled()
    {
        // No code in this class sets this bit. Without it, the three ContextLogger methods print
        // nothing for this config.
        return (getFlags() & 0x8000000) == 0x8000000;
    }

    protected void addFlags(int flags)
    {
        // ORs in the new bits and keeps the existing ones; for example, flags 1 plus addFlags(4)
        // gives 5.
        setFlags(flags | getFlags());
    }

    protected int getFlags()
    {
        return flags;
    }

    protected ContextLogger getLogger()
    {
        return logger;
    }

    protected abstract OnResponse getOnResponse();

    protected abstract OnRetry getOnRetry();

    protected abstract OnSuccess getOnSuccess();

    protected abstract OnCancel getOnCancel();

    protected abstract OnProgress getOnProgress();

    protected abstract OnFailure getOnFailure();

    protected abstract Callback getDispatchCallback();

    protected abstract OnTimeout getOnTimeout();

    public boolean isCompat()
    {
        return (getFlags() & 4) == 4;
    }

    protected void setFlags(final int flags)
    {
        this.flags = flags;
    }

    protected void setInitialized(final boolean initialized)
    {
        // keeps the current value; the argument is not used
        this.initialized = this.initialized;
    }

    /**
     * Attempt to initialize whatever we've been given.
     */
    private void initialize()
    {
        // RequestBody is checked first, so a context that is both types takes only this branch and
        // gets flag 1.
        if(context instanceof RequestBody)
        {
            addFlags(1);
            initialized = true;
            final Listeners listeners = ((RequestBody)context).getListeners();

            final OnResponse onResponse = getOnResponse();

            // A null getter result skips that setter call, and the same holds for each listener
            // below.
            if(onResponse != null)
            {
                listeners.setOnResponse(onResponse);
            }

            final OnFailure onFailure = getOnFailure();

            if(onFailure != null)
            {
                listeners.setOnFailure(onFailure);
            }

            final OnRetry onRetry = getOnRetry();

            if(onRetry != null)
            {
                listeners.setOnRetry(onRetry);
            }

            final OnTimeout onTimeout = getOnTimeout();

            if(onTimeout != null)
            {
                listeners.setOnTimeout(onTimeout);
            }

            final OnSuccess onSuccess = getOnSuccess();

            if(onSuccess != null)
            {
                listeners.setOnSuccess(onSuccess);
            }

            final OnProgress onProgress = getOnProgress();

            if(onProgress != null)
            {
                listeners.setOnProgress(onProgress);
            }

            final OnCancel onCancel = getOnCancel();

            if(onCancel != null)
            {
                listeners.setOnCancel(onCancel);
            }
        }
        else if(context instanceof Supplier)
        {
            addFlags(2);
            initialized = true;
            // The Supplier must return a non-null Dispatcher, or the next line throws
            // NullPointerException. getDispatchCallback() is passed on without a null check.
            final Dispatcher dispatcher = ((Supplier)context).get();
            dispatcher.dispatch(getDispatchCallback());
        }
    }
}
