package app.provisioning;

import io.reactivex.Observable;

/**
 * Public entry to RetryWithDelay for callers outside this package.
 */
public final class RetryHelper {

    private RetryHelper() {
    }

    /**
     * Resubscribes to source after each error, delayMillis apart, until maxRetries attempts have
     * been counted; the last error then passes through.
     */
    public static <T> Observable<T> withRetry(final Observable<T> source, final int maxRetries, final int delayMillis) {
        return source.retryWhen(new RetryWithDelay(maxRetries, delayMillis));
    }
}
