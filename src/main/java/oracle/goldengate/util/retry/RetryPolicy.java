package oracle.goldengate.util.retry;

/**
 * How often and how fast a {@link RetryAction} is tried: at most a number of attempts, with a
 * fixed delay between two attempts.
 */
public class RetryPolicy {

    private final int maxAttempts = 3;
    private final long delayMs = 1000;

    /**
     * The default policy: 3 attempts, 1 second apart.
     */
    public RetryPolicy() {
    }

    int getMaxAttempts() {
        return maxAttempts;
    }

    long getDelayMs() {
        return delayMs;
    }

    @Override
    public String toString() {
        return "RetryPolicy[maxAttempts=" + maxAttempts + ", delay=" + delayMs + "ms]";
    }
}
