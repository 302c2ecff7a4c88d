/*
 * Immutable MessageSupplier holding one string; getMessage returns it unchanged. Logger.errorText
 * wraps its text in it.
 */
package c.i.a.async;

/**
 * A BodyMessage value type
 */
public final class BodyMessage implements MessageSupplier
{
    public final String value;

    public BodyMessage(final String value)
    {
        this.value = value;
    }

    @Override
    public final String getMessage()
    {
        return value;
    }
}
