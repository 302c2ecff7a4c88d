/*
 * Callback taking any number of ints as varargs.
 */
package app.dialog;

public interface IntCallback {
    void onValue(int... args);
}
