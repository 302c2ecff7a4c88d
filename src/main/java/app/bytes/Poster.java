/*
 * Callback for handing off a Runnable; the interface fixes no thread or timing.
 */
package app.bytes;

public interface Poster {
  void post(Runnable run);
}
