/*
 * Immutable MessageSupplier holding one string; getMessage returns it unchanged. Logger.debugText
 * wraps its text in it.
 */
package c.i.a.async;

/**
 * A TextMessage value type
 */
public final class TextMessage implements MessageSupplier
{
    public final String value;

    public TextMessage(final String value)
    {
        this.value = value;
    }

    @Override
    public final String getMessage()
    {
        return value;
    }
}
