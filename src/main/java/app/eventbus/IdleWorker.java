/*
 * Abstract Runnable base in the event bus that declares no members itself.
 */
package app.eventbus;

abstract class IdleWorker implements Runnable {
}
