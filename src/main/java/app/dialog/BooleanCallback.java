/*
 * Callback taking any number of booleans as varargs.
 */
package app.dialog;

public interface BooleanCallback {
    void onResult(boolean... args);
}
