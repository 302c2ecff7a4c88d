package c.i.a.async;

/**
 * MessageSupplier Returns a message to be used for some purpose
 */
public interface MessageSupplier
{
    /**
     * Logger calls this only after the enable check passes, so building the text is deferred.
     */
    String getMessage();
}
