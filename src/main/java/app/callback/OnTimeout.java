package app.callback;

/**
 * Empty interface; HttpRequest.getOptions returns null for it.
 */
public interface OnTimeout {
}
