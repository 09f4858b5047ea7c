package oracle.goldengate.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the live instances of a class: constructors call {@link #increment()}, destroy calls
 * {@link #decrement()}. Shown in log lines to spot handlers that are never (or twice) destroyed.
 */
public class InstanceCounter {

    private final String className;
    private final AtomicInteger count = new AtomicInteger();

    public InstanceCounter(Class<?> clazz) {
        this.className = clazz.getSimpleName();
    }

    public void increment() {
        count.incrementAndGet();
    }

    public void decrement() {
        count.decrementAndGet();
    }

    /**
     * @return the number of instances created and not yet destroyed
     */
    public int getCount() {
        return count.get();
    }

    @Override
    public String toString() {
        return className + " instances=" + count.get();
    }
}
