/*
 * Marker type with no methods, passed to Dispatcher.dispatch as its argument.
 */
package app.callback;

public interface Callback {
}
