/*
 * Counts retry attempts and computes the wait before each one, either fixed or growing with the
 * attempt number; the count is never reset.
 */
package app.provisioning;

abstract class RetryPolicy {
    public enum DelayType {
        CONSTANT, TIMES_COUNT
    }

    private final int maxRetries;
    private final int delayMillis;
    private final DelayType delayType;

    private int retryCount;

    RetryPolicy(final int maxRetries, final int delayMillis) {
        this(maxRetries, delayMillis, DelayType.CONSTANT);
    }

    RetryPolicy(final int maxRetries, final int delayMillis, final DelayType delayType) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
        this.delayType = delayType;
    }

    /**
     * With TIMES_COUNT and 2000 ms, the second retry waits 4000 ms.
     */
    long computeDelay() {
        final int computedDelay;
        switch(delayType) {
            case TIMES_COUNT:
                computedDelay = delayMillis * retryCount;
                break;
            case CONSTANT:
            default:
                computedDelay = delayMillis;
                break;
        }

        return computedDelay;
    }

    /**
     * Increments first, so maxRetries 3 gives true, true, false, and two retries follow the first
     * attempt.
     */
    boolean shouldRetry() {
        return ++retryCount < maxRetries;
    }
}
