package app.conduit;

import android.content.Context;

import app.crypto.DerivedCoin;
import app.crypto.ProofOfWork;

import java.net.DatagramPacket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide service of the conduit stack. It holds the config, the stored conduit entries and
 * the proof-of-work pool, runs the clock that advances every PeriodicTimer, runs background work,
 * and routes datagrams from the shared IotSocket to the hosts (IotDevice) that own them.
 */
public final class IotService {

    /**
     * Host of the conduit directory. The system property of this name points it elsewhere, for
     * example at a relay stand-in on 127.0.0.1.
     */
    public static final String DIRECTORY_HOST_PROPERTY = "conduit.directory.host";
    private static final String DIRECTORY_HOST = "directory.conduit.example";
    // Tick period of the timer clock, the default PeriodicTimer interval.
    private static final long TICK_MS = 16L;
    /** Key type of the CCIDs the pool mines from the start, which voice control takes. */
    public static final byte VOICE_CCID_TYPE = 100;

    private static volatile IotService instance;

    private volatile ConduitConfig config;
    private final PowStore store;
    private PowManager powManager;
    private final SecureRandom secureRandom = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IotService Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<PeriodicTimer> timers = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<IotDevice> devices = new CopyOnWriteArrayList<>();
    private final ConduitConfig.Logger silentLogger = new ConduitConfig.Logger() {
        @Override
        public void debug(String TAG, String msg) {
        }

        @Override
        public void error(String TAG, String msg) {
        }

        @Override
        public void info(String TAG, String msg) {
        }

        @Override
        public void warn(String TAG, String msg) {
        }
    };
    private volatile boolean running;
    private boolean listening;

    private IotService(Context context, ConduitConfig config) {
        this.config = config;
        this.store = new PowStore(context);
    }

    /**
     * Creates the service on the first call, or after a shutdown; other calls give the running
     * service the new config.
     */
    public static synchronized IotService initialize(Context context, ConduitConfig config) {
        if (instance == null || !instance.running) {
            instance = new IotService(context, config);
            // The pool and clock read the service through getInstance, so they start once it is set.
            instance.powManager = new PowManager(instance.store);
            instance.startClock();
        } else {
            instance.config = config;
        }
        return instance;
    }

    public static IotService getInstance() {
        return instance;
    }

    public static ConduitConfig currentConfig() {
        return instance.getConfig();
    }

    public ConduitConfig getConfig() {
        return config;
    }

    public ConduitConfig.Logger getDefaultLogger() {
        return config.loggingEnabled && config.defaultLogger != null ? config.defaultLogger : silentLogger;
    }

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    String getDirectoryHost() {
        return System.getProperty(DIRECTORY_HOST_PROPERTY, DIRECTORY_HOST);
    }

    /**
     * Logs an error and tells the config's error listener, on its UI handler when one is set.
     */
    public void log(final String tag, final ResultCode code, final String msg) {
        getDefaultLogger().error(tag, code + ": " + msg);
        final ErrorReporter.ErrorListener listener = config.errorListener;
        if (listener != null) {
            if (config.defaultUIHandler != null) {
                config.defaultUIHandler.post(() -> listener.onError(tag, code, msg));
            } else {
                listener.onError(tag, code, msg);
            }
        }
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    void addPending(PeriodicTimer timer) {
        synchronized (timers) {
            timers.add(timer);
        }
    }

    private void startClock() {
        running = true;
        Thread clock = new Thread(() -> {
            long last = System.currentTimeMillis();
            while (running) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                long delta = now - last;
                last = now;
                List<PeriodicTimer> snapshot;
                synchronized (timers) {
                    snapshot = new ArrayList<>(timers);
                }
                for (PeriodicTimer timer : snapshot) {
                    long elapsed = timer.getElapsed() + delta;
                    if (timer.tick(delta)) {
                        timer.notifyUpdate(elapsed);
                    }
                }
            }
        }, "IotService Clock");
        clock.setDaemon(true);
        clock.start();
    }

    /**
     * Registers a host so that datagrams from its peers reach it; the shared socket starts
     * listening with the first host.
     */
    synchronized void register(IotDevice device) {
        devices.add(device);
        if (!listening) {
            listening = true;
            IotSocket socket = IotSocket.getInstance();
            socket.addListener(new IotSocket.PacketListener() {
                @Override
                public boolean onPacket(DatagramPacket packet) {
                    boolean handled = false;
                    for (IotDevice host : devices) {
                        handled |= host.onPacket(packet);
                    }
                    return handled;
                }
            });
            socket.startListening();
        }
    }

    /**
     * Creates the controller host of the given world, holding the controller's derived coin, and
     * starts its node lookup.
     */
    public ControllerConduit createTransfer(byte world, DerivedCoin coin) {
        ControllerConduit controller = new ControllerConduit(world, coin);
        controller.forceLookup();
        return controller;
    }

    public UUID findUuid(String pairingId) {
        return store.getDeviceId(pairingId);
    }

    /**
     * The CCID and proof of work stored for a product's conduit, or PairSlot.EMPTY.
     */
    public CcidListener.PairSlot loadEntry(UUID uuid, String pairingId) {
        if (uuid == null) {
            return CcidListener.PairSlot.EMPTY;
        }
        return toSlot(store.getCcid(uuid.toString(), pairingId), store.getProofOfWork(uuid.toString(), pairingId));
    }

    /**
     * The derived coin stored for a product, or null.
     */
    public DerivedCoin newSession(UUID uuid, String pairingId) {
        byte[] coin = uuid == null ? null : store.getDerivedCoin(uuid.toString(), pairingId);
        return coin == null ? null : new DerivedCoin(coin);
    }

    public boolean hasCredentials(String address) {
        UUID uuid = findUuid(address);
        return uuid != null && store.getAlexaCcid(uuid.toString(), address) != null
                && store.getAlexaProof(uuid.toString(), address) != null;
    }

    /**
     * The voice-control CCID and proof of work stored for a product, or PairSlot.EMPTY.
     */
    public CcidListener.PairSlot loadCredentials(String address) {
        UUID uuid = findUuid(address);
        if (uuid == null) {
            return CcidListener.PairSlot.EMPTY;
        }
        return toSlot(store.getAlexaCcid(uuid.toString(), address), store.getAlexaProof(uuid.toString(), address));
    }

    /**
     * Hands the listener a CCID of this type with its proof of work from the pool, once one is mined.
     */
    public void requestPow(byte ccidType, CcidListener listener) {
        powManager.requestPow(ccidType, listener);
    }

    /**
     * Stores a product's voice-control CCID and proof of work under its conduit id, made on first use.
     */
    public void storeCredentials(String address, CcidListener.PairSlot slot) {
        UUID uuid = conduitId(address);
        store.putAlexaCcid(uuid.toString(), address, slot.ccid.getValue());
        store.putAlexaProof(uuid.toString(), address, slot.pow.getWork());
    }

    /**
     * Stores the CCID and proof of work of a product's own conduit (the entry loadEntry reads)
     * under its conduit id, made on first use.
     */
    public void storeEntry(String address, CcidListener.PairSlot slot) {
        UUID uuid = conduitId(address);
        store.putCcid(uuid.toString(), address, slot.ccid.getValue());
        store.putProofOfWork(uuid.toString(), address, slot.pow.getWork());
    }

    private synchronized UUID conduitId(String address) {
        UUID uuid = findUuid(address);
        if (uuid == null) {
            uuid = UUID.randomUUID();
            store.putDeviceId(address, uuid);
        }
        return uuid;
    }

    private static CcidListener.PairSlot toSlot(byte[] ccid, byte[] pow) {
        if (ccid == null || pow == null) {
            return CcidListener.PairSlot.EMPTY;
        }
        CcidListener.PairSlot slot = new CcidListener.PairSlot();
        slot.ccid = new Ccid(ccid);
        slot.pow = new ProofOfWork(pow);
        return slot;
    }

    public Map<String, String> getIotInfo() {
        return store.getAllEntries();
    }

    public void setIotInfo(Map<String, String> info) {
        store.putAllEntries(info);
    }

    /**
     * Replaces the stored entries, as setIotInfo does.
     */
    public void storeSettings(Map<String, String> settings) {
        setIotInfo(settings);
    }

    /**
     * Stops the hosts' lookups, the timer clock, background work and the proof-of-work thread.
     */
    public void shutdown() {
        for (IotDevice device : devices) {
            device.stop();
        }
        running = false;
        executor.shutdown();
        powManager.stopThread();
    }
}
