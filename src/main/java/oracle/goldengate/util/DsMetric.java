package oracle.goldengate.util;

import oracle.goldengate.format.NgPrintWriterDecorator;

/**
 * Metrics of one handler's (or formatter's) output: the size of the data written, and the
 * {@link NgPrintWriterDecorator} all of that output passes through (formatters reach it here to
 * add prefix parameters).
 */
public class DsMetric {

    private NgPrintWriterDecorator printWriterDecorator;
    private long dataSize = 0;

    public DsMetric() {
    }

    /**
     * @return the decorator registered by the output target, or null if none is registered
     */
    public NgPrintWriterDecorator getPrintWriterDecorator() {
        return printWriterDecorator;
    }

    public void setPrintWriterDecorator(NgPrintWriterDecorator decorator) {
        this.printWriterDecorator = decorator;
    }

    /**
     * @return number of characters written through the decorators reporting here since the last
     *         {@link #setDataSize(long)}
     */
    public synchronized long getDataSize() {
        return dataSize;
    }

    /**
     * Sets (usually resets to 0) the data size.
     */
    public synchronized void setDataSize(long size) {
        this.dataSize = size;
    }

    /**
     * Adds written characters to the data size; called by {@link NgPrintWriterDecorator}.
     */
    public synchronized void addDataSize(long size) {
        this.dataSize += size;
    }

    @Override
    public String toString() {
        return "DsMetric[dataSize=" + getDataSize() + "]";
    }
}
