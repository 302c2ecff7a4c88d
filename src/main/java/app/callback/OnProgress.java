package app.callback;

/**
 * Empty interface; HttpRequest.getClock returns null for it.
 */
public interface OnProgress {
}
