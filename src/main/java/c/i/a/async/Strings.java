/*
 * Null-tolerant string helpers used to build log tags and lines. concat appends each part with
 * StringBuilder.append(Object), so a null part becomes "null" and a null array yields "".
 */
package c.i.a.async;

/**
 * Static utility methods for Strings.
 */
public final class Strings
{
    public static boolean isEmpty(final String test)
    {
        return test == null || test.length() < 1;
    }

    public static boolean isNotEmpty(final String test)
    {
        return test != null && test.length() > 0;
    }

    public static String concat(final Object... parts)
    {
        final StringBuilder builder = new StringBuilder();

        if(parts != null)
        {
            for(int i = 0;i < parts.length;i++)
            {
                builder.append(parts[i]);
            }
        }

        return builder.toString();
    }
}
