package app.callback;

/**
 * Empty interface; HttpRequest.getOnProgress returns null for it.
 */
public interface OnProgress {
}
