/*
 * Creates Event2 instances, or an unbuilt builder, from an enum type, optional arguments and an
 * EventBusConfig.
 */
package app.eventbus;

/**
 * Static {@link Event2} factory methods.
 */
final class EventFactory {
    /**
     * Returns the Builder unbuilt, so the caller must call build; the explicit interval then
     * overrides config.timeout.
     */
    static Event2.Builder createWithInterval(Enum type, long interval, EventBusConfig config, Object... args) {
        Event2.Builder builder = new Event2.Builder(type, args);
        builder.setInterval(interval);

        return builder;
    }

    /**
     * config must be non-null, because config.timeout is read before build's own null fallback.
     */
    static Event2 create(Enum type, EventBusConfig config) {
        Event2.Builder builder = new Event2.Builder(type);
        builder.setInterval(config.timeout);

        return builder.build(config);
    }

    static Event2 createWithParams(Enum type, EventBusConfig config, Object... args) {
        Event2.Builder builder = new Event2.Builder(type, args);
        builder.setInterval(config.timeout);

        return builder.build(config);
    }
}
