package app.callback;

/**
 * Empty interface; HttpRequest.getOnTimeout returns null for it.
 */
public interface OnTimeout {
}
