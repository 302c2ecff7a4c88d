package app.conduit;

/**
 * Holder of the error listener type that a ConduitConfig can carry.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * Told of every error IotService.log reports, on the config's UI handler when it has one.
     */
    public interface ErrorListener {
        void onError(String tag, ResultCode code, String msg);
    }
}
