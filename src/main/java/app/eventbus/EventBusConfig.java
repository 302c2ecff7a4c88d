/*
 * Holds the bus settings that EventBus stores by cloning; the clone is shallow, so executorConfig
 * stays the same PosterConfig object.
 */
package app.eventbus;

public class EventBusConfig implements Cloneable {
    @Deprecated
    public Integer fixedPoolSize = null;
    /**
     * EventBus divides 1000 by this to get its queue tick: 40 gives 25 ms.
     */
    public int poolSize = 40;
    public Dispatcher threadMode = Dispatcher.getMainDispatcher();
    public boolean logging = false;
    public int maxExecutions = -1;
    public Long timeout = null;
    /**
     * Milliseconds processQueue may keep taking events in one pass.
     */
    public long maxQueueTime = 10L;
    public ReferenceType referenceMode = ReferenceType.DYNAMIC;
    public PosterConfig executorConfig = new PosterConfig();

    /**
     * super.clone cannot fail because the class is Cloneable; the catch would return this same
     * object.
     */
    @Override
    protected final EventBusConfig clone() {
        try {
            return (EventBusConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    int getPoolSize() {
        // A set fixedPoolSize overrides poolSize.
        if (this.fixedPoolSize != null) {
            return this.fixedPoolSize;
        }
        return this.poolSize;
    }

    /**
     * STRONG always holds listeners strongly, WEAK always weakly, and DYNAMIC holds them strongly
     * only for anonymous classes.
     */
    public enum ReferenceType {
        WEAK,
        STRONG,
        DYNAMIC;

        final boolean isDynamic() {
            return this == DYNAMIC;
        }

        final boolean isStrong() {
            return this == STRONG;
        }
    }
}
