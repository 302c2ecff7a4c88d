package app.provisioning;

import e.a.c_2;
import e.a.f_2;
import e.a.l.d_2;

import java.util.concurrent.TimeUnit;

/**
 * The retry count lives in the instance, so a new RetryWithDelay is built for each chain.
 */
class RetryWithDelay extends RetryPolicy implements d_2<c_2<Throwable>, f_2<?>> {
    public RetryWithDelay(final int maxRetries, final int delayMillis) {
        super(maxRetries, delayMillis);
    }

    /**
     * While shouldRetry() holds, the result is built from computeDelay(). Once retries run out, it
     * is built from the original throwable.
     */
    private f_2<?> delayOrError(final Throwable throwable) {
        return shouldRetry() ?
                c_2.F(computeDelay(), TimeUnit.MILLISECONDS) :
                c_2.s(throwable);
    }

    @Override
    public f_2<?> apply(final c_2<Throwable> observable) {
        return observable.k(this::delayOrError);
    }
}
