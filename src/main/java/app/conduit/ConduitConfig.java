package app.conduit;

import app.bytes.Poster;

/**
 * Container object for passing configuration values at startup.
 */
public class ConduitConfig {

    // === Start of conduit general config ===
    public int lookupIntervalMs = 60 * 1000 * 60 * 24; // Default is 24 hours
    /**
     * This is the capacity of the lookup listings, 10 by default.
     */
    public int lookupListingsCapacity = 10; // Default is 10 listings
    public boolean useIpv6 = true; // Use IPv6 traffic. Default is IPv6 enabled
    // === end of conduit general config ===

    // === Start of misc config ===
    public boolean socketStatsEnable = false;
    // will induce random lost/corrupted datagrams on the receive for testing
    public boolean socketTestEnable = false;
    // percentage of received datagrams to drop (0-100).
    public int socketTestDropPercent = 2;
    // percentage of datagrams to munge payload of (0-100).
    public int socketTestMungePercent = 2;
    // === End of misc config ===

    // === Start of crypto config ===
    public boolean useExternalCryptoHeaders = false;
    // How many pre-computed proof of work (POW) keys are kept in reserve.
    public int amountOfCachedPows = DEFAULT_CACHED_POW_COUNT;
    // === End of crypto config ===

    // === Start of port config ===
    public int udpPortLow = 29979;
    /**
     * The conduit, estorage and directory ranges are 64 ports each: 29979 + 64 = 30043, 30043 + 64
     * = 30107, and 30107 + 63 = 30170, the high port.
     */
    public int udpPortHigh = 30170;

    // base ports of the conduit, estorage and directory ranges
    public int udpPortConduitLow = 29979;
    /**
     * Conduit node selection only uses udpPortConduitLow to udpPortConduitLow + 63. Shifting a
     * base port without shifting the next one makes the ranges overlap.
     */
    public int udpPortEstorageLow = 30043;
    public int udpPortDirectoryLow = 30107;
    // === End of port config ===

    // === Start of logger config ===
    public boolean loggingEnabled = false;
    // Logging ui handler, if necessary.
    public Poster defaultUIHandler = null;
    // Logging through the default logger. Can attach callbacks here, or not utilize logging at all, by creating a logger object that does nothing
    public Logger defaultLogger = new ConsoleLogger();
    /**
     * Null by default, in which case no error listener is set.
     */
    public ErrorReporter.ErrorListener errorListener = null;
    // === End of logger config ===

    // Default number of cached proofs of work.
    public static final byte DEFAULT_CACHED_POW_COUNT = 20;

    // World Regions
    public static final byte WORLD_US = 100;
    public static final byte WORLD_CHINA = 102;

    // Maximum number of connections per device.
    public static int IOT_MAX_NUM_CONNECTIONS_PER_DEVICE = 256;

    public interface Logger {

        void debug(String TAG, String msg);
        void error(String TAG, String msg);
        void info(String TAG, String msg);
        void warn(String TAG, String msg);
    }

    /**
     * Default logger class that formats printed output to include a tag
     *
     */
    public final class ConsoleLogger implements Logger {

        /**
         * Each line goes to standard output as level letter, tag and message, for example
         * "D/IotConduit: ...". Because this is a non-static inner class, it can only be created
         * through a ConduitConfig instance, as the defaultLogger initializer does.
         */
        @Override
        public final void debug(String TAG, String msg) {
            System.out.println("D/" + TAG + ": " + msg);
        }

        @Override
        public final void error(String TAG, String msg) {
            System.out.println("E/" + TAG + ": " + msg);
        }

        @Override
        public final void info(String TAG, String msg) {
            System.out.println("I/" + TAG + ": " + msg);
        }

        @Override
        public final void warn(String TAG, String msg) {
            System.out.println("W/" + TAG + ": " + msg);
        }
    }
}
