/*
 * Throttles rollover checks: isTimeToRoll calls the subclass's evaluate only once checkInterval ms
 * have passed since the last evaluation, otherwise answering false; a non-positive interval, the
 * default -1, evaluates on every call.
 */
package oracle.goldengate.util;

/**
 * Evaluates its condition no more often than the check interval allows.
 */
abstract class AbstractRolloverStrategy implements RolloverStrategy {

    private long checkInterval = -1;
    private long lastCheck = 0;

    @Override
    public void setCheckInterval(long ms) {
        this.checkInterval = ms;
    }

    @Override
    public synchronized boolean isTimeToRoll(long fileSize, long fileAgeMs) {
        long now = System.currentTimeMillis();
        if (checkInterval > 0 && now - lastCheck < checkInterval) {
            return false;
        }
        // Set even when evaluate then answers false, so each evaluation starts a new interval:
        // with interval 1000 and an evaluation at t=5000, a call at t=5800 returns false and one
        // at t=6000 evaluates again.
        lastCheck = now;
        return evaluate(fileSize, fileAgeMs);
    }

    /** The condition itself. */
    protected abstract boolean evaluate(long fileSize, long fileAgeMs);

    protected long getCheckInterval() {
        return checkInterval;
    }
}
