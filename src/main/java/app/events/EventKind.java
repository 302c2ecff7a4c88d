package app.events;

/**
 * Three kinds of event; the Javadoc on each constant gives its meaning.
 */
public enum EventKind {
    /**
     * Represents simple notification that something happened.
     */
    STATE_EVENT,

    /**
     * Indicates something went wrong
     */
    UHOH_EVENT,

    /**
     * A state event that may be interpreted as a notification.
     */
    NOTIFY_EVENT
}
