/*
 * Produces a Dispatcher on each call to get, taking no arguments.
 */
package app.callback;

public interface Supplier {
    Dispatcher get();
}
