package c.i.a.async;

/**
 * Enableable tells whether logging is enabled for it
 */
public interface Enableable
{
    /**
     * Logger's instance-taking methods print only while this returns true.
     */
    boolean isEnabled();
}
