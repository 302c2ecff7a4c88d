package app.callback;

/**
 * Empty interface; HttpRequest.getOnResponse returns null for it.
 */
public interface OnResponse {
}
