/*
 * Exposes a Listeners object through its single getter for a request body.
 */
package app.callback;

public interface RequestBody {
    Listeners getListeners();
}
