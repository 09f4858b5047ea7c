package oracle.goldengate.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Process-wide timestamp format. Callers use it only when {@link #isFormatterConfigured()} is
 * true and otherwise fall back to their own formats.
 */
public final class DateString {

    /**
     * The configured format; null while none is set. Nothing in the project configures one yet,
     * so callers currently always use their own formats.
     */
    private static volatile DateTimeFormatter formatter = null;

    private DateString() {
    }

    /**
     * @return true if a format has been configured
     */
    public static boolean isFormatterConfigured() {
        return formatter != null;
    }

    /**
     * Formats the instant with the configured format, or as ISO-8601 (UTC) when none is set.
     */
    public static String format(Instant instant) {
        DateTimeFormatter f = formatter;
        return (f != null ? f : DateTimeFormatter.ISO_INSTANT).format(instant);
    }
}
