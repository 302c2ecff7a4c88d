package app.callback;

/**
 * Empty interface; HttpRequest.getOnRetry returns null for it.
 */
public interface OnRetry {
}
