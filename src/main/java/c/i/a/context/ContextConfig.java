package c.i.a.context;

import android.content.Context;

import app.callback.Dispatcher;
import app.callback.Supplier;

public abstract class ContextConfig extends ConfigBase
{
    public ContextConfig(final Context context)
    {
        super(context);

        // ConfigBase already dispatched for a Supplier it took as one (flag 2); this covers a
        // Supplier that it took as a RequestBody.
        if(context instanceof Supplier && (getFlags() & 2) == 0)
        {
            addFlags(2);
            setInitialized(true);
            final Dispatcher callback = ((Supplier)context).get();
            callback.dispatch(getDispatchCallback());
        }
    }

}
