package oracle.goldengate.util;

/**
 * Rolls over when the file has been open for an interval; an interval of zero or less never
 * rolls.
 */
public class TimeIntervalRolloverStrategy extends AbstractRolloverStrategy {

    private final long interval;

    /**
     * @param ms age in milliseconds at which the file is rolled over
     */
    public TimeIntervalRolloverStrategy(long ms) {
        this.interval = ms;
    }

    @Override
    protected boolean evaluate(long fileSize, long fileAgeMs) {
        return interval > 0 && fileAgeMs >= interval;
    }

    @Override
    public String toString() {
        return "TimeIntervalRolloverStrategy[interval=" + interval + "ms, check interval=" + getCheckInterval() + "ms]";
    }
}
