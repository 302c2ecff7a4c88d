/*
 * Offers setters for seven callback types, one per On interface. Each setter throws
 * NullPointerException whatever it is given, so no listener is stored here and callers cannot
 * expect these calls to return normally.
 */
package app.callback;

public class Listeners {
    public void setOnResponse(OnResponse onResponse) {
        throw new NullPointerException();
    }

    public void setOnFailure(OnFailure onFailure) {
        throw new NullPointerException();
    }

    public void setOnSuccess(OnSuccess onSuccess) {
        throw new NullPointerException();
    }

    public void setOnProgress(OnProgress onProgress) {
        throw new NullPointerException();
    }

    public void setOnCancel(OnCancel onCancel) {
        throw new NullPointerException();
    }

    public void setOnRetry(OnRetry onRetry) {
        throw new NullPointerException();
    }

    public void setOnTimeout(OnTimeout onTimeout) {
        throw new NullPointerException();
    }
}
