/*
 * Immutable MessageSupplier holding one string; getMessage returns it unchanged. Logger.warnText
 * wraps its text in it.
 */
package c.i.a.async;

/**
 * A TagMessage value type
 */
public final class TagMessage implements MessageSupplier
{
    public final String value;

    public TagMessage(final String value)
    {
        this.value = value;
    }

    @Override
    public final String getMessage()
    {
        return value;
    }
}
