package app.callback;

/**
 * Empty interface; HttpRequest.getSink returns null for it.
 */
public interface OnFailure {
}
