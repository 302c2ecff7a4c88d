/*
 * Adapts RetryPolicy to RxJava's retryWhen: each upstream error either schedules a resubscription
 * after the computed delay or, once retries run out, passes that error downstream.
 */
package app.provisioning;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

class RetryWithDelay extends RetryPolicy implements Function<Observable<Throwable>, ObservableSource<?>> {
    /**
     * The delay type is CONSTANT, set by the two-argument super constructor.
     */
    public RetryWithDelay(final int maxRetries, final int delayMillis) {
        super(maxRetries, delayMillis);
    }

    private ObservableSource<?> delayOrError(final Throwable throwable) {
        return shouldRetry() ?
                Observable.timer(computeDelay(), TimeUnit.MILLISECONDS) :
                Observable.error(throwable);
    }

    @Override
    public ObservableSource<?> apply(final Observable<Throwable> observable) {
        return observable.flatMap(this::delayOrError);
    }
}
