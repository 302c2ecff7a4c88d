package c.i.a.async;

/**
 * Runnable that does nothing.
 */
class PlaceholderTask implements Runnable
{
    /**
     * Does nothing and can be used wherever a non-null Runnable is required.
     */
    @Override
    public void run()
    {

    }
}
