package app.callback;

/**
 * Empty interface; HttpRequest.getOnCancel returns null for it.
 */
public interface OnCancel {
}
