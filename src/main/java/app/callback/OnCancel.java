package app.callback;

/**
 * Empty interface; HttpRequest.getSerializer returns null for it.
 */
public interface OnCancel {
}
