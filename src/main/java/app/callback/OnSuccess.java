package app.callback;

/**
 * Empty interface; HttpRequest.getWriter returns null for it.
 */
public interface OnSuccess {
}
