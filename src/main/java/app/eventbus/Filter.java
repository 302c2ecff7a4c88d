package app.eventbus;

/**
 * Handles events.
 */
@SuppressWarnings("unused")
public interface Filter {
    /**
     * Accepts an event.
     *
     * @param event the {@link Event2} to handle.
     *
     * @return <code>true</code> if this event is accepted and <code>false</code> otherwise.
     */
    boolean accept(Event2 event);
}
