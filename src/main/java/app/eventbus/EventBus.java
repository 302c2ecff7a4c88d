/*
 * Routes enum-keyed events from the post methods to registered Filter listeners, according to each
 * event's dispatcher mode. An event can be delivered inline on the calling thread, run on the
 * shared ThreadPool, or handed to the poster. Events not in CURRENT mode first go onto a pending
 * list, which a QueueRunner drains on the queue thread every queueIntervalMs, within the config's
 * maxQueueTime budget. Delivery tries an exclusive main listener first, then the priority-sorted
 * all-listeners list, then the per-category and per-key lists. It stops early on shutdown or once
 * an event's execution limit is used up. Listeners sit in ListenerWrapper objects that hold them
 * strongly or weakly, lost wrappers are pruned after each queued dispatch, and one lazily created
 * instance is shared through getInstance.
 */
package app.eventbus;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;

import c.i.a.async.Enableable;
import c.i.a.async.Logger;
import c.i.a.async.Strings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(9)
public final class EventBus implements Enableable {
    /**
     * Returned by getConfig whenever config is null.
     */
    private static EventBusConfig defaultConfig = new EventBusConfig();
    private static EventBus instance;
    /**
     * Orders wrappers by ascending priority byte; created once in the static block and shared by
     * every sort.
     */
    private static PriorityComparator priorityComparator;
    /**
     * Changes to this unsynchronized list are made from enqueueEvent when it runs on the queue
     * thread, and from processQueued and processQueue, both of which run as tasks posted to the
     * queue thread.
     */
    private final LinkedList<Event2> pendingEvents;
    /**
     * Set by setConfig when the reference mode changes; cleanUpListeners then re-wraps every
     * listener under the new mode and clears it.
     */
    private boolean configChanged;
    private EventBusConfig config;
    /**
     * When non-null, this single listener takes every delivered event, and all other listener
     * lists are skipped.
     */
    private Filter categoryListener;
    private Logger logger;
    /**
     * Snapshot of one key's listener list, replaced on each dispatchToKey call so that iteration
     * runs over a copy rather than the map's live list.
     */
    private List<ListenerWrapper> pendingListeners;
    /**
     * Separate monitors for the all, category and key lists, so work on one list does not block
     * changes to another.
     */
    private final Object allLock;
    private final Object categoryLock;
    private final Object keyLock;
    private List<ListenerWrapper> tempListeners;
    /**
     * Set by initialize; dispatch checks it so the first post starts the queue runner.
     */
    private final AtomicBoolean initialized;
    private EventQueueThread queueThread;
    private QueueRunner queueRunner;
    private int queueIntervalMs;
    /**
     * Incremented once per processQueue pass.
     */
    private long loopCount;

    /**
     * Kept sorted by ascending priority; synchronizedList covers single calls, while iteration and
     * compound steps also take allLock.
     */
    private final List<ListenerWrapper> allListeners;
    /**
     * Keyed by an enum class, so every constant of that enum reaches the same list.
     */
    private final ConcurrentHashMap<Class<? extends Enum>, List<ListenerWrapper>> categoryListeners;
    /**
     * Keyed by individual enum constants, matching event.getType() exactly.
     */
    private final ConcurrentHashMap<Enum, List<ListenerWrapper>> keyListeners;
    /**
     * Keys whose next queued event processQueued should drop; each entry cancels one event and is
     * then removed.
     */
    private final Set<Enum> canceledKeys;
    /**
     * Keys of events handed to the queue thread but not yet moved into pendingEvents by
     * processQueued.
     */
    private final Set<Enum> pendingKeys;
    /**
     * Checked inside every dispatch loop; while true, registration and unregistration are ignored
     * and delivery stops mid-list.
     */
    private AtomicBoolean shuttingDown;

    static {
        EventBus.priorityComparator = new PriorityComparator();
    }

    private EventBus() {
        this(new EventBusConfig());
    }

    private EventBus(EventBusConfig config) {
        this.pendingEvents = new LinkedList<>();
        this.configChanged = false;
        this.allLock = new Object();
        this.categoryLock = new Object();
        this.keyLock = new Object();
        this.initialized = new AtomicBoolean(false);
        this.shuttingDown = new AtomicBoolean(false);
        // setConfig must run before the getConfig-based steps below; config is still null here, so
        // it only stores a clone and flags nothing.
        this.setConfig(config);
        // Creates or reconfigures the shared pool before the queue threads below are built on it.
        ThreadPool.getInstance(this.getConfig().executorConfig);
        this.allListeners = Collections.synchronizedList(new ArrayList<>(0));
        this.tempListeners = new ArrayList<>();
        this.categoryListeners = new ConcurrentHashMap<>(0);
        this.keyListeners = new ConcurrentHashMap<>(0);
        this.canceledKeys = Collections.synchronizedSet(new HashSet<>());
        this.pendingKeys = Collections.synchronizedSet(new HashSet<>());
        // Queue tick length in ms: with the default pool size of 40 this is 1000 / 40 = 25 ms, and
        // a pool size of 0 would throw ArithmeticException.
        this.queueIntervalMs = 1000 / this.getConfig().getPoolSize();
        this.logger = new Logger();
        // Threads are created here, but the QueueRunner is only started by initialize, which the
        // first dispatch triggers.
        this.initQueueThreads();
    }

    private void startQueueRunner() {
        this.queueThread.post(this.queueRunner);
    }

    /**
     * Returns true after handing the event to categoryListener, which tells deliverEvent to skip
     * every other list.
     */
    private final boolean dispatchToMain(final Event2 event) {
        if (this.categoryListener != null) {
            this.categoryListener.accept(event);
            this.logger.debugTaggedText(this, Strings.concat("Event dispatched with category ", event.getType().toString(), " on the main EventListener."));
            return true;
        }
        return false;
    }

    /**
     * Delivers to each all-listener in priority order over a snapshot copy, so changes to
     * allListeners during delivery do not disturb the loop. Returns true only when shutdown or an
     * exhausted execution limit ends delivery, which makes deliverEvent skip the category and key
     * listeners.
     */
    private boolean dispatchToAll(final Event2 event) {
        boolean maxReached = false;
        if (this.allListeners.size() > 0) {
            synchronized (this.allLock) {
                // Despite its name, this holds whether the event has an execution limit at all,
                // not whether the limit was reached.
                maxReached = event.hasLimit();
                for (ListenerWrapper listener : (this.tempListeners = new ArrayList<>(this.allListeners))) {
                    if (this.shuttingDown.get()) {
                        this.logger.debugTaggedText(this,
                                "Shutdown called while handling events. All future events will be ignored.");
                        return true;
                    }
                    if (!maxReached) {
                        listener.accept(event);
                    } else if (event.hasAttemptsLeft()) {
                        if (listener.accept(event)) {
                            event.recordAttempt(listener);
                        }
                    } else {
                        this.logger.debugTaggedText(this, Strings.concat("Event executed ", event.getAttempts(), " times of the requested ", event.getLimit(), " maximum."));
                        return true;
                    }
                }
                this.logger.debugTaggedText(this, Strings.concat("Event dispatched with event key ", event.getType().toString(), " on ", this.allListeners.size(), " AllEventListeners."));
            }
        }
        return false;
    }

    private boolean dispatchToCategory(final Event2 event) {
        if (this.categoryListeners.size() > 0) {
            synchronized (this.categoryLock) {
                final boolean limit = event.hasLimit();
                // Looks up the list registered for the key's enum class, so all constants of one
                // enum share a category.
                final List<ListenerWrapper> cats = new ArrayList<>(this.categoryListeners.get(event.getType().getClass()));
                if (cats.size() > 0) {
                    for (ListenerWrapper listener : cats) {
                        if (this.shuttingDown.get()) {
                            this.logger.debugTaggedText(this,
                                    "Shutdown called while handling events. All future events will be ignored.");
                            return true;
                        }
                        if (!limit) {
                            listener.accept(event);
                        } else if (event.hasAttemptsLeft()) {
                            if (listener.accept(event)) {
                                event.recordAttempt(listener);
                            }
                        } else {
                            this.logger.debugTaggedText(this, Strings
                                    .concat("Event executed ", event.getAttempts(),
                                            " times of the requested ", event.getLimit(), " maximum."));
                            return true;
                        }
                    }
                    this.logger.debugTaggedText(this, Strings
                            .concat("Event dispatched to all category EventListeners for event key ", event.getType()
                                    .getClass().getSimpleName()));
                } else {
                    // Reached when the category's list exists but is empty, as cleanUpListeners
                    // removes wrappers while leaving their list in the map.
                    this.logger.warnText(this, Strings.concat(
                            "Attempt to dispatch event to all category EventListeners failed, as there are no EventListeners registered for category ",
                            event.getType().getClass().getSimpleName()));
                }
            }
        }
        return false;
    }

    /**
     * Last stage, so it returns nothing; no later stage depends on its outcome.
     */
    private void dispatchToKey(final Event2 event) {
        if (this.keyListeners.size() > 0) {
            synchronized (this.keyLock) {
                final boolean limit = event.hasLimit();
                final boolean exists = this.keyListeners.containsKey(event.getType());
                if (exists) {
                    this.pendingListeners = new ArrayList<>(this.keyListeners.get(event.getType()));
                }
                // exists is checked first so that a pendingListeners snapshot left from an earlier
                // key is never iterated.
                if (exists && this.pendingListeners.size() > 0) {
                    for (ListenerWrapper listener : this.pendingListeners) {
                        if (this.shuttingDown.get()) {
                            this.logger.debugTaggedText(this,
                                    "Shutdown called while handling events. All future events will be ignored.");
                            return;
                        }
                        if (!limit) {
                            listener.accept(event);
                        } else if (event.hasAttemptsLeft()) {
                            if (listener.accept(event)) {
                                event.recordAttempt(listener);
                            }
                        } else {
                            this.logger.debugTaggedText(this, Strings
                                    .concat("Event executed ", event.getAttempts(),
                                            " times of the requested ", event.getLimit(), " maximum."));
                            return;
                        }
                    }
                    this.logger.debugTaggedText(this, Strings.concat(
                            "Event dispatched to all EventListeners for event key ", event.getType().toString()));
                } else {
                    this.logger.warnText(this, Strings.concat(
                            "Attempt to dispatch event on EventListeners failed, as there are no EventListeners registered for event key ",
                            event.getType().toString()));
                }
            }
        }
    }

    /**
     * Synchronized on the bus, so only one delivery runs at a time across pool threads, the poster
     * and direct CURRENT posts; initialize and isEnabled share this monitor.
     */
    private synchronized void deliverEvent(final Event2 event) {
        // Logs and drops the event when no listener of any kind is registered.
        if (this.categoryListener == null && this.keyListeners.size() == 0 && this.allListeners.size() == 0
                && this.categoryListeners.size() == 0) {
            this.logger.errorText(this,
                    "Event tried to post, but no EventListeners have been registered! No one to hear the event!");
            return;
        }
        // Stages run in a fixed order; a true result from any stage ends delivery for this event.
        if (this.dispatchToMain(event)) {
            return;
        }
        if (this.dispatchToAll(event)) {
            return;
        }
        if (this.dispatchToCategory(event)) {
            return;
        }
        this.dispatchToKey(event);
    }

    /**
     * Runs after each queued dispatch. It drops wrappers whose unregistered flag was set by
     * ListenerWrapper.accept, then re-wraps the survivors if the reference mode changed. Lists are
     * walked from the end so removals do not shift entries still to be visited.
     */
    private void cleanUpListeners() {
        synchronized (this.allLock) {
            for (int i = this.allListeners.size() - 1; i >= 0; --i) {
                if (this.allListeners.get(i).unregistered.get()) {
                    this.allListeners.remove(i);
                }
            }
        }
        final EventBusConfig.ReferenceType referenceMode = this.getConfig().referenceMode;
        if (this.configChanged) {
            synchronized (this.allLock) {
                refreshListeners(this.allListeners, referenceMode);
            }
        }
        synchronized (this.categoryLock) {
            for (Class key : Collections.list(this.categoryListeners.keys())) {
                final List<ListenerWrapper> listeners = this.categoryListeners.get(key);
                for (int i = listeners.size() - 1; i >= 0; --i) {
                    if (listeners.get(i).unregistered.get()) {
                        listeners.remove(i);
                    }
                }
            }
        }
        if (this.configChanged) {
            for (Class key : Collections.list(this.categoryListeners.keys())) {
                refreshListeners(this.categoryListeners.get(key), referenceMode);
            }
        }
        synchronized (this.keyLock) {
            for (Enum key : Collections.list(this.keyListeners.keys())) {
                final List<ListenerWrapper> listeners = this.keyListeners.get(key);
                for (int i = listeners.size() - 1; i >= 0; --i) {
                    if (listeners.get(i).unregistered.get()) {
                        listeners.remove(i);
                    }
                }
            }
        }
        if (this.configChanged) {
            for (Enum key : Collections.list(this.keyListeners.keys())) {
                refreshListeners(this.keyListeners.get(key), referenceMode);
            }
            // Cleared only after all three list groups have been refreshed, so a mode change
            // reaches every list once.
            this.configChanged = false;
        }
    }

    /**
     * Adds to the all-listeners list only; ignored while shutting down, and a null listener is
     * logged instead.
     */
    private void registerListener(final Filter listener, final byte priority,
            final EventBusConfig.ReferenceType reference, final boolean resort) {
        if (this.shuttingDown.get()) {
            return;
        }
        if (listener != null) {
            synchronized (this.allLock) {
                this.addListener(createListenerWrapper(listener, priority, reference, resort));
                this.logger.debugTaggedText(this, Strings
                        .concat("AllEventListener ", listener.getClass().getSimpleName(),
                                " registered with a priority of ", priority, ". ",
                                this.allListeners.size(), " total listeners registered."));
                return;
            }
        }
        this.logger.errorText(this, Strings.concat("AllEventListener failed to register, as it is null!"));
    }

    /**
     * Duplicates are skipped because ListenerWrapper.equals compares only the wrapped listeners,
     * so registering the same listener again with another priority keeps the first priority.
     * Collections.sort is stable, so equal priorities keep their registration order.
     */
    private void addListener(final ListenerWrapper toAdd) {
        if (!this.allListeners.contains(toAdd)) {
            this.allListeners.add(toAdd);
            Collections.sort(this.allListeners, EventBus.priorityComparator);
        }
    }

    /**
     * Re-sorts only when something was actually removed.
     */
    private void removeListener(final ListenerWrapper toRemove) {
        if (this.allListeners.remove(toRemove)) {
            Collections.sort(this.allListeners, EventBus.priorityComparator);
        }
    }

    private static ListenerWrapper createListenerWrapper(final Filter realListener,
            final byte priority, final EventBusConfig.ReferenceType referenceMode, final boolean allOrNothing) {
        return new ListenerWrapper(realListener, priority, referenceMode, allOrNothing);
    }

    /**
     * Re-wraps each listener whose stored mode differs, moving it between strong and weak holding
     * through setListener; a null list is ignored.
     */
    private static void refreshListeners(final List<ListenerWrapper> list,
            final EventBusConfig.ReferenceType newMode) {
        if (list != null) {
            for (ListenerWrapper listener : list) {
                if (newMode != listener.referenceType) {
                    listener.referenceType = newMode;
                    listener.setListener(listener.getListener());
                }
            }
        }
    }

    /**
     * On the queue thread the event joins pendingEvents at once. From any other thread its key is
     * marked pending and the add is posted to the queue thread, where processQueued may cancel it.
     */
    private void enqueueEvent(final Event2 event) {
        if (this.queueThread.isInQueueThread()) {
            this.pendingEvents.add(event);
        } else {
            this.pendingKeys.add(event.getType());
            this.queueThread.post(() -> processQueued(event));
        }
    }

    /**
     * Common path for every post method: starts the bus if needed, then either delivers, delays or
     * queues the event.
     */
    private void dispatch(final Event2 event) {
        this.ensureInitialized();
        // Stamps interval events with their post time before they are scheduled.
        if(event.hasInterval()) {
            event.setLastTime(System.currentTimeMillis());
        }
        // CURRENT-mode events bypass the queue: immediate ones are delivered now on this thread,
        // interval ones after their delay.
        if (event.getScheduler().getMode() == Dispatcher.Mode.CURRENT)
        {
            if (event.hasInterval())
            {
                // A calling thread without a Looper cannot hold a Handler, so the queue thread
                // waits out the interval instead.
                if(this.getConfig().executorConfig.useAsyncPoster || Looper.myLooper() == null) {
                    this.queueThread.postDelayed(() -> dispatchDelayed(event), event.getInterval());
                } else {
                    // Delays on the caller's own Looper, so the event is later delivered on that
                    // same thread.
                    new Handler(Looper.myLooper()).postDelayed(() -> dispatchDelayed(event), event.getInterval());
                }

            } else {
                this.dispatchByMode(event);
            }

        } else {
            this.logger.debugTaggedText(this, describeQueueing(event));
            this.enqueueEvent(event);
        }
    }

    /**
     * Lazily starts the bus on first dispatch and restarts it when the queue thread has stopped;
     * initialized is cleared first because initialize does nothing while it is set.
     */
    private void ensureInitialized() {
        if (!this.initialized.get()) {
            this.initialize();
        } else if (!this.queueThread.isRunning()) {
            this.logger.warnText(this, "Event queue thread died. Re-initializing handler threads.");
            this.initialized.set(false);
            this.initialize();
        }
    }

    /**
     * Builds fresh TaskRunners on the shared pool; initialize calls this again only when the queue
     * thread is no longer running.
     */
    private void initQueueThreads() {
        this.queueThread = new EventQueueThread();
        new EventListenerThread();
    }

    private EventBusConfig getConfig() {
        if (this.config != null) {
            return this.config;
        }
        return EventBus.defaultConfig;
    }

    private static String describeQueueing(final Event2 event) {
        // A limit of -1 is reported as unlimited executions.
        if (event.getLimit() == -1) {
            return Strings
                    .concat("Queueing event for event key ", event.getType().toString(), " with unlimited executions.");
        }
        return Strings.concat("Queueing event for event key ", event.getType().toString(),
                " with a maximum of ", event.getLimit(), " executions.");
    }

    /**
     * Synchronized lazy singleton built with a default EventBusConfig; setConfig changes it
     * afterwards.
     */
    public static synchronized EventBus getInstance() {
        if (EventBus.instance == null) {
            final EventBus bus = new EventBus();
            EventBus.instance = bus;
            bus.logger.infoTaggedText(bus, "Created a new instance.");
        }
        return EventBus.instance;
    }

    /**
     * THREAD runs deliverEvent on the shared pool, MAIN hands it to the poster (a MainPoster or an
     * AsyncPoster, per useAsyncPoster), and CURRENT delivers inline.
     */
    private void dispatchByMode(final Event2 event) {
        if (event != null) {
            switch (event.getScheduler().getMode()) {
                case THREAD:
                    this.logger.debugTaggedText(this,
                            Strings.concat("Dispatching event key ", event.getType().toString(), " on a background thread."));
                    ThreadPool.getDefaultForMode(true).execute(new EventRunnable(event));
                    break;
                case MAIN:
                    this.logger.debugTaggedText(this,
                            Strings.concat("Dispatching event key ", event.getType().toString(), " on the main (UI) thread."));
                    ThreadPool.getPoster().post(new EventRunnable(event));
                    break;
                case CURRENT:
                    this.logger.debugTaggedText(this, Strings
                            .concat("Dispatching event key ", event.getType().toString(),
                                    " on the current thread. [Queue bypassed]"));
                    // Delivery is synchronous here; for queued events the current thread is the
                    // queue thread.
                    this.deliverEvent(event);
                    break;
                default:
                    break;
            }
        } else {
            this.logger.errorText(this, "Attempted to dispatch null event!");
        }
    }

    /**
     * Each post method builds an Event2 from the current config and passes it to dispatch.
     */
    public final void postBuilt(final Event2.Builder event) {
        this.dispatch(event.build(this.getConfig()));
    }

    public final <E extends Enum> void postKey(final E key) {
        this.dispatch(EventFactory.create(key, this.getConfig()));
    }

    public final <E extends Enum> void postWithArgs(final E key, final Object... args) {
        this.dispatch(EventFactory.createWithParams(key, this.getConfig(), args));
    }

    /**
     * Priority 1 is the default; lower values sort earlier and so are reached first in the
     * all-listeners list.
     */
    public final void register(final Filter listener) {
        this.registerWithPriority(listener, (byte) 1);
    }

    public final void registerWithPriority(final Filter listener, final byte priority) {
        // Uses the bus-wide reference mode at registration time; a later setConfig with another
        // mode re-wraps this and every other wrapper under the new mode.
        this.registerListener(listener, priority, this.getConfig().referenceMode, true);
    }

    public final void registerWithMode(final Filter listener, final byte priority,
            final EventBusConfig.ReferenceType type) {
        this.registerListener(listener, priority, type, false);
    }

    public final void registerWithDefaultPriority(final Filter listener,
            final EventBusConfig.ReferenceType referenceMode) {
        this.registerWithMode(listener, (byte) 1, referenceMode);
    }

    /**
     * Removal is immediate under allLock; the probe wrapper's priority and mode do not matter
     * because equality looks only at the wrapped listener.
     */
    public final void unregister(final Filter listener) {
        if (this.shuttingDown.get()) {
            return;
        }
        if (listener != null) {
            synchronized (this.allLock) {
                this.removeListener(createListenerWrapper(listener, (byte) 1, this.getConfig().referenceMode, true));
                this.logger.debugTaggedText(this,
                        Strings.concat("EventListener ", listener.getClass().getSimpleName(),
                                " queued to be unregistered. ", this.allListeners.size(),
                                " total listeners registered."));
            }
        } else {
            this.logger.errorText(this, Strings.concat("Unable to unregister EventListener, as it is null!"));
        }
    }

    @Override
    public final synchronized boolean isEnabled() {
        // Reports the config's logging flag.
        return this.getConfig().logging;
    }

    /**
     * Clears the shutdown flag, rebuilds the queue threads if they stopped, and starts a fresh
     * QueueRunner; a repeated call while initialized only logs.
     */
    public final synchronized void initialize() {
        this.shuttingDown.set(false);
        if (!this.initialized.get()) {
            if (!this.queueThread.isRunning()) {
                this.initQueueThreads();
            }
            this.queueRunner = new QueueRunner();
            this.initialized.set(true);
            this.startQueueRunner();
            this.logger.debugTaggedText(this, "Event thread initialized, ready to handle events.");
        } else {
            this.logger.debugTaggedText(this, "init() called when already initialized.");
        }
    }

    /**
     * Compares against the previous config before replacing it. The stored copy is a shallow
     * clone, so it shares its PosterConfig object with the argument. PosterConfig does not
     * override equals, so the pool is reconfigured whenever a different PosterConfig object is
     * supplied.
     */
    public final void setConfig(final EventBusConfig newConfig) {
        if (this.config != null && this.config.referenceMode != newConfig.referenceMode) {
            this.configChanged = true;
        }
        if (this.config != null && !this.config.executorConfig.equals(newConfig.executorConfig)) {
            ThreadPool.getInstance(newConfig.executorConfig);
        }
        this.config = newConfig.clone();
    }

    /**
     * Called by QueueRunner on the queue thread. Dispatches pending events one at a time until the
     * list is empty, nothing is due, or the maxQueueTime budget runs out. For example, with
     * loopStartTime 1000 and the default 10 ms, no new event is taken once the clock reaches 1010.
     */
    final void processQueue(final long loopStartTime) {
        ++this.loopCount;
        final long timeLimit = loopStartTime + this.getConfig().maxQueueTime;
        while (this.pendingEvents.size() > 0 && timeLimit > System.currentTimeMillis()) {
            final int eventIndex = this.findDeliverableIndex(loopStartTime);
            if (eventIndex == -1) {
                break;
            }
            this.dispatchAt(eventIndex);
            // Prunes lost listeners after every single dispatch, so the next event sees cleaned
            // lists.
            this.cleanUpListeners();
        }
    }

    /**
     * Returns the first pending index that has no interval or is due, or -1 when none qualifies.
     */
    private int findDeliverableIndex(final long loopStartTime) {
        final int size = this.pendingEvents.size();
        int ret = -1;
        // Flagged events are collected as a list of indices and removed from the end.
        final List<Integer> remove = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            final Event2 event = this.pendingEvents.get(i);
            // Events flagged active are dropped from the queue instead of being delivered.
            if (event.active) {
                remove.add(i);
            } else if (ret == -1 && (!event.hasInterval() || event.isDue(loopStartTime))) {
                ret = i;
            }
        }
        // Removal runs from the highest index down so earlier indices stay valid, and ret shifts
        // left for each removal before it. Example: pending [A active, B not due, C no interval]
        // gives remove [0] and ret 2; removing A moves C to index 1, so 1 is returned.
        for (int j = remove.size() - 1; j >= 0; --j) {
            final int i = remove.get(j);
            final Event2 event = this.pendingEvents.remove(i);
            this.logger.debugCaller("Removed Event key " + event.getType());
            if (i < ret) {
                --ret;
            }
        }
        return ret;
    }

    private void dispatchAt(final int index) {
        // The event leaves the queue before routing, so THREAD and MAIN events are gone from it
        // even though their delivery happens later elsewhere.
        this.dispatchByMode(this.pendingEvents.remove(index));
    }

    /**
     * Builds an interval event; dispatch stamps its time and, in CURRENT mode, delays it by the
     * interval.
     */
    public final <E extends Enum> void postDelayed(final E key, final long interval, final Object... args)
    {
        this.postBuilt(EventFactory.createWithInterval(key, interval, this.getConfig(), args));
    }

    /**
     * Runs after the interval on the queue thread or on the caller's Looper thread; a CURRENT
     * event is then delivered there.
     */
    private void dispatchDelayed(final Event2 event) {
        this.dispatchByMode(event);
    }

    /**
     * Runs on the queue thread. A cancel entry for the key consumes this one event; either way the
     * key stops being pending.
     */
    private void processQueued(final Event2 event)
    {
        if (this.canceledKeys.contains(event.getType())) {
            this.canceledKeys.remove(event.getType());
            this.logger.debugCaller("Canceled Event " + event.getType());
        } else {
            this.pendingEvents.add(event);
        }
        this.pendingKeys.remove(event.getType());
    }

    private final class EventQueueThread extends TaskRunner
    {
        EventQueueThread() {
            super(ThreadPool.getInstance(EventBus.this.getConfig().executorConfig), "EventQueueThread");
        }

        final boolean isInQueueThread() {
            // Returns false while getThread is null, so nothing counts as the queue thread before
            // the runner has one.
            return this.getThread() != null && Thread.currentThread() == this.getThread();
        }
    }

    private final class EventListenerThread extends TaskRunner {
        EventListenerThread() {
            super(ThreadPool.getInstance(EventBus.this.getConfig().executorConfig), "EventListenerThread");
        }
    }

    /**
     * Wraps a listener with its priority and holding mode; the unregistered flag marks it for
     * removal by cleanUpListeners.
     */
    private static final class ListenerWrapper implements Filter {
        private final byte priority;
        private Filter strongListener;
        private EventBusConfig.ReferenceType referenceType;
        private WeakReference<Filter> weakListener;
        private final AtomicBoolean unregistered;

        ListenerWrapper(final Filter realListener, final byte priority,
                final EventBusConfig.ReferenceType referenceType, boolean isDefault) {
            this.referenceType = referenceType;
            this.setListener(realListener);
            this.priority = priority;
            this.unregistered = new AtomicBoolean(false);
        }

        /**
         * Returns null once a weakly held listener has been collected.
         */
        private Filter getListener()
        {
            if (this.weakListener != null) {
                return this.weakListener.get();
            }
            return this.strongListener;
        }

        @Override
        public final boolean accept(final Event2 event) {
            final boolean found = this.getListener() == null;
            final boolean markedAsLost = this.unregistered.getAndSet(found);
            if (found || markedAsLost) {
                if (found) {
                    EventBus.getInstance().logger.warnCaller("Lost reference to EventListener, unregister-ing automatically.");
                }
                return false;
            }

            return this.getListener().accept(event);
        }

        @Override
        public final boolean equals(final Object obj) {
            if (obj instanceof ListenerWrapper) {
                final ListenerWrapper w = (ListenerWrapper) obj;
                if (w.getListener() == null && this.getListener() == null) {
                    return true;
                }
                if (w.getListener() != null && this.getListener() != null) {
                    return this.getListener().equals(w.getListener());
                }
            }
            return false;
        }

        final void setListener(final Filter newListener) {
            // Anonymous listeners (empty simple name) are held strongly in dynamic mode.
            if (this.referenceType.isStrong() || (this.referenceType.isDynamic()
                    && newListener.getClass().getSimpleName().equals(""))) {
                this.strongListener = newListener;
                this.weakListener = null;
            } else {
                this.weakListener = new WeakReference<>(newListener);
                this.strongListener = null;
            }
        }

        @Override
        public final int hashCode() {
            return this.getListener().hashCode() + super.hashCode() * 71;
        }
    }

    /**
     * Sorts ascending by priority byte: 3, 1, 2 become 1, 2, 3, and because byte is signed, -1
     * sorts before 0.
     */
    private static final class PriorityComparator implements Comparator<ListenerWrapper> {
        @Override
        public final int compare(final ListenerWrapper thisObj, final ListenerWrapper otherObj) {
            if (thisObj.priority == otherObj.priority) {
                return 0;
            }
            return (thisObj.priority > otherObj.priority) ? 1 : -1;
        }
    }

    private final class QueueRunner implements Runnable {
        /**
         * Start time of the current pass, used both as the due-check time and as the start of the
         * maxQueueTime budget.
         */
        long lastRunTime;

        @Override
        public final void run() {
            this.lastRunTime = System.currentTimeMillis();
            EventBus.this.processQueue(this.lastRunTime);
            // Reschedules itself every queueIntervalMs while the queue thread runs; once it stops,
            // ensureInitialized starts a new runner on the next dispatch.
            if (EventBus.this.queueThread.isRunning()) {
                EventBus.this.queueThread.postDelayed(this, EventBus.this.queueIntervalMs);
            }
        }
    }

    /**
     * Carries one event to deliverEvent on a pool thread or through the poster.
     */
    private final class EventRunnable implements Runnable {
        private final Event2 event;

        public EventRunnable(final Event2 event) {
            this.event = event;
        }

        @Override
        public final void run() {
            EventBus.this.deliverEvent(this.event);
        }
    }

}
