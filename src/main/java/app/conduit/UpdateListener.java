/*
 * Callback given the milliseconds elapsed; PeriodicTimer calls it from trigger and notifyUpdate.
 */
package app.conduit;

public interface UpdateListener {
	void onUpdate(long elapsedMs);
}
