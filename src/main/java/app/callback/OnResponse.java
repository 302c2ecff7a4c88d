package app.callback;

/**
 * Empty interface; HttpRequest.getCallback returns null for it.
 */
public interface OnResponse {
}
