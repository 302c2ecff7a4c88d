package c.i.a.context;

import android.content.Context;

import app.callback.Dispatcher;
import app.callback.Supplier;

public abstract class ContextConfig extends ConfigBase
{
    public ContextConfig(final Context context)
    {
        super(context);

        // This repeats ConfigBase's Supplier handling, so getDispatchCallback() and setOnResponse
        // run twice for such a context.
        if(context instanceof Supplier)
        {
            addFlags(2);
            setInitialized(true);
            final Dispatcher callback = ((Supplier)context).get();
            callback.dispatch(getDispatchCallback());
        }
    }

}
