package oracle.goldengate.util;

/**
 * Units of measure used when converting configuration values.
 */
public class Units {

    private Units() {
    }

    /**
     * Time units, named as they are written after a number (e.g. "500ms", "2s", "1h").
     */
    public enum TIME {
        ns(1L),
        us(1000L),
        ms(1000L * 1000),
        s(1000L * 1000 * 1000),
        m(60L * 1000 * 1000 * 1000),
        h(60L * 60 * 1000 * 1000 * 1000),
        d(24L * 60 * 60 * 1000 * 1000 * 1000);

        private final long nanos;

        TIME(long nanos) {
            this.nanos = nanos;
        }

        /** Length of one unit in nanoseconds. */
        long getNanos() {
            return nanos;
        }
    }
}
