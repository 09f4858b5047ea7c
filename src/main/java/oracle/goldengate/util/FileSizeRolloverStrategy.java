package oracle.goldengate.util;

/**
 * Rolls over when the file has reached a size; a size of zero or less never rolls.
 */
public class FileSizeRolloverStrategy extends AbstractRolloverStrategy {

    private final long maxSize;

    /**
     * @param bytes size in bytes at which the file is rolled over
     */
    public FileSizeRolloverStrategy(long bytes) {
        this.maxSize = bytes;
    }

    @Override
    protected boolean evaluate(long fileSize, long fileAgeMs) {
        return maxSize > 0 && fileSize >= maxSize;
    }

    @Override
    public String toString() {
        return "FileSizeRolloverStrategy[size=" + maxSize + " bytes, check interval=" + getCheckInterval() + "ms]";
    }
}
