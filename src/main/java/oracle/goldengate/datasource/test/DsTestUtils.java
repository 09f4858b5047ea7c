package oracle.goldengate.datasource.test;

import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;

/**
 * Diagnostic helpers.
 */
public final class DsTestUtils {

    private DsTestUtils() {
    }

    /**
     * Logs the current call stack at trace level, with the instance count, e.g. to find where a
     * handler is destroyed twice.
     */
    public static void logStackTrace(Logger logger, InstanceCounter counter) {
        logger.trace("Stack trace (" + counter + "):", new Throwable("call stack"));
    }
}
