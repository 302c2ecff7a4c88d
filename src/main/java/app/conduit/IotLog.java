package app.conduit;

/**
 * Static log facade of the conduit stack; it writes through IotService's default logger, which
 * is silent while the config's loggingEnabled is off.
 */
final class IotLog {

    private IotLog() {
    }

    static void logDebug(String tag, String msg) {
        logger().debug(tag, msg);
    }

    static void logInfo(String tag, String msg) {
        logger().info(tag, msg);
    }

    static void logWarn(String tag, String msg) {
        logger().warn(tag, msg);
    }

    static void logError(String tag, String msg) {
        logger().error(tag, msg);
    }

    private static ConduitConfig.Logger logger() {
        return IotService.getInstance().getDefaultLogger();
    }
}
