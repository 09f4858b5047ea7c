package oracle.goldengate.util.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action tried until it succeeds or the {@link RetryPolicy} runs out of attempts. An attempt
 * fails when {@link #action()} returns false or throws.
 */
public abstract class RetryAction {

    private static final Logger logger = LoggerFactory.getLogger(RetryAction.class);

    private final RetryPolicy policy;
    private int attemptCount = 0;

    /**
     * @param policy retry policy; null uses the default policy
     */
    public RetryAction(RetryPolicy policy) {
        this.policy = policy != null ? policy : new RetryPolicy();
    }

    /**
     * One attempt.
     *
     * @return true on success
     */
    protected abstract boolean action() throws Exception;

    /**
     * Runs {@link #action()} until it returns true, or until the policy's attempts are used up.
     *
     * @return true if an attempt succeeded; false if the last attempt returned false
     * @throws Exception the exception of the last attempt, if it threw
     */
    public boolean execute() throws Exception {
        while (true) {
            attemptCount++;
            Exception failure = null;
            try {
                if (action()) {
                    return true;
                }
            } catch (Exception e) {
                failure = e;
            }
            if (attemptCount >= policy.getMaxAttempts()) {
                if (failure != null) {
                    throw failure;
                }
                return false;
            }
            logger.info("Attempt {} of {} failed{}; retrying in {}ms.", attemptCount, policy.getMaxAttempts(),
                    failure != null ? " (" + failure + ")" : "", policy.getDelayMs());
            try {
                Thread.sleep(policy.getDelayMs());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                if (failure != null) {
                    throw failure;
                }
                return false;
            }
        }
    }

    /**
     * @return number of attempts made so far (retries = attempts - 1)
     */
    public int getAttemptCount() {
        return attemptCount;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[attempts=" + attemptCount + ", " + policy + "]";
    }
}
