/*
 * Immutable MessageSupplier holding one string; getMessage returns it unchanged.
 * Logger.debugTaggedText wraps its text in it.
 */
package c.i.a.async;

/**
 * A ValueMessage value type
 */
public final class ValueMessage implements MessageSupplier
{
    public final String value;

    public ValueMessage(final String value)
    {
        this.value = value;
    }

    @Override
    public final String getMessage()
    {
        return value;
    }
}
