package app.callback;

/**
 * Empty interface; HttpRequest.getOnFailure returns null for it.
 */
public interface OnFailure {
}
