package oracle.goldengate.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between configuration strings and values (lists, sizes, durations), and the
 * reverse for log messages.
 */
public final class Convert {

    /** Separator of {@link #listToString}, {@link #arrayToString} and {@link #mapToString(Map)}. */
    private static final String SEP = ", ";

    /** A number (optionally negative, optionally with decimals), then an optional unit. */
    private static final Pattern TIME_PATTERN = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)");
    private static final Pattern SIZE_PATTERN = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([kKmMgGtT]?)[bB]?");

    private Convert() {
    }

    /**
     * Joins the elements as "[a, b, c]"; "null" for a null array.
     */
    public static String arrayToString(Object[] array) {
        return array == null ? "null" : listToString(Arrays.asList(array));
    }

    /**
     * Joins the elements in iteration order as "[a, b, c]"; "null" for a null collection.
     */
    public static String listToString(Collection<?> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Iterator<?> it = list.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(SEP);
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Renders a map as "k1=v1, k2=v2" (no enclosing brackets; a list value shows as "[a, b]").
     */
    public static String mapToString(Map<?, ?> map) {
        return mapToString(map, SEP);
    }

    /**
     * Renders a map as key=value entries joined by the given separator. A sorted map keeps its
     * order; any other map is listed by key name, so the text does not depend on hashing.
     */
    public static String mapToString(Map<?, ?> map, String separator) {
        if (map == null) {
            return "null";
        }
        Map<?, ?> ordered = map;
        if (!(map instanceof SortedMap)) {
            TreeMap<String, Object> byName = new TreeMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                byName.put(String.valueOf(e.getKey()), e.getValue());
            }
            ordered = byName;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<? extends Map.Entry<?, ?>> it = ordered.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> e = it.next();
            sb.append(e.getKey()).append('=').append(e.getValue());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Splits a comma separated list, e.g. "a, b, GG.c" or "(a, b, GG.c)": one pair of
     * surrounding parentheses is dropped, elements are trimmed and empty elements skipped.
     *
     * @return a new mutable list, empty for null or blank input
     */
    public static ArrayList<String> stringToArray(String list) {
        ArrayList<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        String s = list.trim();
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }
        for (String e : s.split(",")) {
            String t = e.trim();
            if (!t.isEmpty()) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Splits on the given regular expression. Elements are trimmed; empty elements between two
     * delimiters are kept (so positions stay paired, e.g. "t1(), t2(c)" split on "[()]"), trailing
     * empty ones are dropped as by {@link String#split(String)}.
     *
     * @return a new mutable list, empty for null or blank input
     */
    public static ArrayList<String> stringToArray(String list, String regex) {
        ArrayList<String> result = new ArrayList<>();
        if (list == null || list.trim().isEmpty()) {
            return result;
        }
        for (String e : list.split(regex)) {
            result.add(e.trim());
        }
        return result;
    }

    /**
     * Turns an upper-case, underscore separated name into camel case: "DO_UPDATE" gives
     * "DoUpdate".
     */
    public static String toCamelCase(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : name.split("[_\\s]+")) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                  .append(word.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Parses a size such as "512", "512b", "1k", "10MB" or "2g" into bytes: k, m, g and t are
     * powers of 1024, case-insensitive, with an optional trailing 'b'.
     *
     * @return the size in bytes, or -1 (unset) for null or blank input
     * @throws ConfigException if the text is no size
     */
    public static long parseFileSize(String size) {
        if (size == null || size.trim().isEmpty()) {
            return -1;
        }
        Matcher m = SIZE_PATTERN.matcher(size.trim());
        if (!m.matches()) {
            throw new ConfigException("Invalid size \"" + size
                    + "\"; expected a number of bytes with an optional unit k, m, g or t (e.g. 512, 10k, 1MB).");
        }
        int shift = 0;
        switch (m.group(2).toLowerCase()) {
        case "k": shift = 10; break;
        case "m": shift = 20; break;
        case "g": shift = 30; break;
        case "t": shift = 40; break;
        default: break;
        }
        return new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(1L << shift))
                .setScale(0, RoundingMode.DOWN).longValueExact();
    }

    /**
     * Parses a duration in milliseconds; a number without unit is taken as milliseconds.
     *
     * @see #parseTime(String, Units.TIME)
     */
    public static long parseTime(String time) {
        return parseTime(time, Units.TIME.ms);
    }

    /**
     * Parses a duration such as "500ms", "2s", "1.5m", "1h" or "1d" into the given unit. A number
     * without unit is taken to be in that unit. Units (case-insensitive): ns, us, ms, s/sec/secs/
     * second(s), m/min/mins/minute(s), h/hr/hrs/hour(s), d/day(s). Fractions are cut off.
     *
     * @return the duration in the given unit, or -1 (unset) for null or blank input
     * @throws ConfigException if the text is no duration
     */
    public static long parseTime(String time, Units.TIME unit) {
        if (time == null || time.trim().isEmpty()) {
            return -1;
        }
        Matcher m = TIME_PATTERN.matcher(time.trim());
        Units.TIME from = null;
        if (m.matches()) {
            from = m.group(2).isEmpty() ? unit : timeUnit(m.group(2).toLowerCase());
        }
        if (from == null) {
            throw new ConfigException("Invalid time \"" + time
                    + "\"; expected a number with an optional unit ms, s, m, h or d (e.g. 500ms, 2s, 1h).");
        }
        return new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(from.getNanos()))
                .divide(BigDecimal.valueOf(unit.getNanos()), 0, RoundingMode.DOWN).longValueExact();
    }

    private static Units.TIME timeUnit(String suffix) {
        switch (suffix) {
        case "ns": return Units.TIME.ns;
        case "us": return Units.TIME.us;
        case "ms": return Units.TIME.ms;
        case "s": case "sec": case "secs": case "second": case "seconds": return Units.TIME.s;
        case "m": case "min": case "mins": case "minute": case "minutes": return Units.TIME.m;
        case "h": case "hr": case "hrs": case "hour": case "hours": return Units.TIME.h;
        case "d": case "day": case "days": return Units.TIME.d;
        default: return null;
        }
    }

    /**
     * Human readable duration, e.g. 3723004 gives "1h 2m 3s 4ms"; 0 gives "0ms" and a negative
     * value (not set) gives "n/a".
     *
     * @param ms duration in milliseconds
     */
    public static String formatElapsedTime(long ms) {
        return formatElapsed(ms, Units.TIME.ms);
    }

    /**
     * Human readable duration, e.g. 1500000123 gives "1s 500ms 123ns"; a negative value (not
     * measured) gives "n/a".
     *
     * @param nanos duration in nanoseconds
     */
    public static String formatElapsedTimeNano(long nanos) {
        return formatElapsed(nanos, Units.TIME.ns);
    }

    /** Splits the value into whole units from days down to the given smallest unit. */
    private static String formatElapsed(long value, Units.TIME smallest) {
        if (value < 0) {
            return "n/a";
        }
        StringBuilder sb = new StringBuilder();
        long rest = value;
        Units.TIME[] units = Units.TIME.values();
        for (int i = units.length - 1; i >= smallest.ordinal(); i--) {
            long len = units[i].getNanos() / smallest.getNanos();
            long n = rest / len;
            rest = rest % len;
            if (n > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(n).append(units[i]);
            }
        }
        return sb.length() == 0 ? "0" + smallest : sb.toString();
    }
}
