package oracle.goldengate.util;

/**
 * Condition on which {@link RollingWriter} rolls its file over.
 */
public interface RolloverStrategy {

    /**
     * Limits how often the condition is evaluated.
     *
     * @param ms minimum time between two evaluations; zero or less evaluates on every check
     */
    void setCheckInterval(long ms);

    /**
     * @param fileSize bytes written to the current file
     * @param fileAgeMs milliseconds since the current file was opened
     * @return true if the current file should be rolled over now; false also when the check
     *         interval has not passed since the last evaluation
     */
    boolean isTimeToRoll(long fileSize, long fileAgeMs);
}
