/*
 * Accepts a Callback in dispatch, which throws NullPointerException on every call.
 */
package app.callback;

public class Dispatcher {
    public void dispatch(Callback callback) {
        throw new NullPointerException();
    }
}
