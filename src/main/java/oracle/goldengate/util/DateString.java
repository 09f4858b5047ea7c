package oracle.goldengate.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Process-wide timestamp format. Nothing in this program configures one, so callers use their
 * own formats.
 */
public final class DateString {

    private DateString() {
    }

    /**
     * @return true if a format has been configured; never in this program
     */
    public static boolean isFormatterConfigured() {
        return false;
    }

    /**
     * Formats the instant as ISO-8601 (UTC).
     */
    public static String format(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }
}
