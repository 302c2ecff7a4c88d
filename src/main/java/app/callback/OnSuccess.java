package app.callback;

/**
 * Empty interface; HttpRequest.getOnSuccess returns null for it.
 */
public interface OnSuccess {
}
