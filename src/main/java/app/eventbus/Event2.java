package app.eventbus;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Event that is handed to {@link Filter}s.
 *
 * @see Filter
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class Event2 {
    // Incremented by recordAttempt and compared against limit in hasAttemptsLeft.
    private int attempts;
    // Next free slot in params. Example: empty, addParams(a, b) grows to length 2 with position 2,
    // then addParams(c) grows to 3.
    private int position = 0;
    private Object[] params;
    private final Enum type;
    private final Dispatcher scheduler;
    private final int limit;
    // Null until setLastTime; isDue unboxes it, so set it before any isDue call.
    public Long lastTime = null;
    // Null means no interval; getInterval and isDue unbox it, so check hasInterval first.
    private Long interval = null;

    /**
     * Classes of the filters that have handled this event.
     */
    private final Set<Class<? extends Filter>> handledTypes;

    boolean active;

    @Deprecated
    public Event2(int limit, Dispatcher scheduler, Enum type) {
        this.type = type;
        this.scheduler = scheduler;
        this.limit = limit;
        this.handledTypes = new HashSet<>(0);
        this.params = new Object[0];
    }

    private void addHandledType(Class<? extends Filter> filterClass) {
        handledTypes.add(filterClass);
    }

    /**
     * Add any objects that you'd like to include in the event and retrieve later with
     * {@link #getParam(int)} or {@link #getParams()}.
     *
     * @param params a variadic list of parameters to set for this event.
     * @return reference back to self.
     */
    @SuppressWarnings("deprecation")
    public final Event2 addParams(Object... params) {
        if (params != null) {
            if (position >= this.params.length)
                this.params = Arrays.copyOf(this.params, this.params.length + params.length);

            for (int i = 0; i < params.length; i++) {
                this.params[position] = params[i];
                position++;
            }
        }

        return this;
    }

    /**
     * @return the number of times that this event has been handled.
     */
    public final int getAttempts() {
        return attempts;
    }

    // Throws NullPointerException when no interval is set.
    final long getInterval() {
        return interval;
    }

    /**
     * Get an event parameter or return null if it doesn't exist.
     *
     * <p>This method is unsafe and can throw a {@link ClassCastException} - the caller is responsible
     * for managing this exception and casting the result to the correct type. For a safer getter,
     * see {@link #getParamOfType(Class)}.
     *
     * @param pos the position of the parameter, in relation to how it is added.
     * @return the parameter, if it exists (should be the the same position that it was added
     * in relation to other params), otherwise null.
     */
    @SuppressWarnings("unchecked")
    public final <T> T getParam(int pos) {
        // Out-of-range positions give null. The unchecked cast cannot fail here; a wrong type
        // throws ClassCastException at the caller's assignment instead.
        if (params != null && params.length > 0 && pos > -1 && pos < params.length)
            try {
                return (T) params[pos];
            } catch (Exception ignored) {
            }

        return null;
    }

    /**
     * Performs some basic filtering on the incoming arguments to see if there is a match.
     *
     * <p>If this always fails, make sure you're not using primitives. Eg: use Boolean rather than
     * boolean, etc.
     *
     * @return the parameter, if it exists and is of the correct type, otherwise null.
     * @see #addParams(Object...)
     */
    @SuppressWarnings("unchecked")
    public final <T> T getParamOfType(Class<?> paramClass) {
        // Returns the first match. Null entries never match, and primitives were boxed, so ask for
        // Boolean.class, not boolean.class.
        if (params != null && params.length > 0)
            for (int i = 0; i < params.length; i++)
                if (paramClass.isInstance(params[i]))
                    return (T) paramClass.cast(params[i]);

        return null;
    }

    /**
     * @return any parameters set via {@link Event2#addParams(Object...)}.
     */
    public final Object[] getParams() {
        // Returns the backing array itself, so writes through it change this event.
        return params;
    }

    /**
     * Get the event's {@link Enum} type. If it exists, otherwise null.
     *
     * @param castTo a class that extends enum, which should be the same type that you set this event'
     *               type as.
     * @return the enum.
     * @deprecated use {@link Event2#getEnumOfType(Class)}
     */
    @Deprecated
    public final <E extends Enum> E getEnum(Class<E> castTo) {
        return getEnumOfType(castTo);
    }

    /**
     * Returns this event's type, cast to the type the caller expects.
     */
    public final <T extends Enum> T getType() {
        return (T) type;
    }

    /**
     * Get this event's {@link Enum} type - it will only return the type if it matches the provided
     * argument's type.
     *
     * @param type the type to match against
     * @return the {@link Enum} that is associated with this event.
     */
    public final <E extends Enum> E getEnumOfType(Class<E> type) {
        // Gives null when the stored type is null or of another enum class.
        return type.isInstance(this.type) ? type.cast(this.type) : null;
    }

    final boolean hasAttemptsLeft() {
        // With limit -1 this is always false; hasLimit tells that case apart.
        return attempts < limit;
    }

    final void recordAttempt(Filter listener) {
        attempts++;
        // The set holds each filter class once, while attempts counts every call.
        addHandledType(listener.getClass());
    }

    public final int getLimit() {
        return limit;
    }

    final Dispatcher getScheduler() {
        return scheduler;
    }

    final boolean isDue(long now) {
        // Example: lastTime 1000, interval 500, now 1500 gives 1500 - 1000 >= 500, so it is due.
        return now - lastTime >= interval;
    }

    final void setLastTime(long now) {
        lastTime = now;
    }

    @SuppressWarnings("deprecation")
    public final int getParamCount() {
        return params != null ? params.length : 0;
    }

    final boolean hasInterval() {
        return interval != null;
    }

    final boolean hasLimit() {
        return limit > -1;
    }

    public static final class Builder {
        private Dispatcher scheduler;
        private Integer limit;
        private Long interval;
        private final Enum type;
        private final ArrayList<Object> params;

        public Builder(Enum type) {
            this.type = type;
            params = new ArrayList<>(0);
        }

        public Builder(Enum type, Object... args) {
            this(type);
            if (args != null) {
                this.params.addAll(Arrays.asList(args));
            }
        }

        public final Builder addParam(Object param) {
            params.add(param);
            return this;
        }

        public final Event2 build(EventBusConfig config) {
            // A null config falls back to EventBusConfig defaults.
            if (config == null) config = new EventBusConfig();

            // Builder values win over config.maxExecutions and config.threadMode.
            int limit = this.limit == null ? config.maxExecutions : this.limit;
            Dispatcher scheduler = this.scheduler == null ? config.threadMode : this.scheduler;
            Long timeout = this.interval == null ? config.timeout : this.interval;

            Event2 event = new Event2(limit, scheduler, type);

            // Params are copied into the event once; later addParam calls affect only later
            // builds.
            if (params.size() > 0) event.addParams(params.toArray());
            if (timeout != null) event.interval = timeout;

            return event;
        }

        public final Builder setInterval(Long timeout) {
            this.interval = timeout;
            return this;
        }

        public final Builder setScheduler(Dispatcher scheduler) {
            this.scheduler = scheduler;
            return this;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        // Example output: "[TYPE] [a, b]". type must be non-null, or name() throws.
        builder.append("[")
                .append(type.name())
                .append("] ");

        if (params != null && params.length > 0) {
            builder.append("[");

            for (int i = 0; i < params.length; i++) {
                builder.append(params[i]);
                if (i < (params.length - 1)) builder.append(", ");
            }

            builder.append("]");
        }

        return builder.toString();
    }
}
