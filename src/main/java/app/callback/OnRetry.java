package app.callback;

/**
 * Empty interface; HttpRequest.getLevelFilter returns null for it.
 */
public interface OnRetry {
}
