/*
 * Collects formatted output in an in-memory StringWriter through a metric-reporting PrintWriter
 * decorator, and hands the accumulated text to the subclass's send as one message. Formatters
 * write through getWriter. deliver flushes that writer, takes a snapshot of the buffer and calls
 * send. On success the shared buffer is emptied for reuse and the sent counters grow. On failure
 * the snapshot is kept, so the next deliver retries the same text. Message size, count and byte
 * statistics are updated on every delivery attempt.
 */
package oracle.goldengate.datasource.format;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StringBufferTarget implements FormattedTarget {

    /** logger. */
    private final static Logger logger = LoggerFactory.getLogger(StringBufferTarget.class);

    /**
     * The writer is replaceable by setMetrics, but every writer created here writes into the same
     * dataBuffer.
     */
    private PrintWriter writer;
    private final StringWriter dataBuffer;

    //used by deliver()
    private StringBuffer currentBuf = null;
    /**
     * Non-null only between a failed send and the next successful one; while set, deliver reuses
     * it instead of re-reading the buffer.
     */
    private String currentMsg = null;

    private final static int SZ_10KB = 10 * 1024;
    private final static int XFACTOR = 10;

    /**
     * The start values make the first delivery set both min and max to that message's length.
     */
    private int maxMsgSz = -1;
    private int minMsgSz = Integer.MAX_VALUE;
    private int defaultInitialMsgSize = 100;
    private int numMsgSent;
    private int totalCount;
    private long bytesSent = 0;
    private long bytesProcessed = 0;
    private boolean trimEnabled = false;

    private boolean disabled = false;

    private DsMetric formatterMetrics = null;


    public StringBufferTarget() {
        dataBuffer = new StringWriter(defaultInitialMsgSize);
        if(formatterMetrics == null) {
        	formatterMetrics = new DsMetric();
        }
        // The decorator is registered with the metric object so metrics can reach the writer the
        // formatters use.
        NgPrintWriterDecorator pwd = new NgPrintWriterDecorator(
        		new PrintWriter(new BufferedWriter(dataBuffer)),formatterMetrics);
        this.writer = pwd;
        formatterMetrics.setPrintWriterDecorator(pwd);
    }

    public abstract boolean send(String msg) throws Exception;

    public int getTotalSent() {
        return getNumMsgSent();
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * Each attempt, including a retry of a pending message, adds to bytesProcessed and totalCount.
     * bytesSent and numMsgSent grow only on success.
     */
    public synchronized boolean deliver() throws Exception {
        if (currentMsg == null) {
            // Flushing the buffered writers first makes sure all written text has reached
            // dataBuffer before its contents are copied.
            writer.flush();
            // go into/grab the StringBuffer on the StringWriter dataBuffer
            currentBuf = dataBuffer.getBuffer(); 
            currentMsg = currentBuf.toString();
        }

        int msgLength = currentMsg.length();
        bytesProcessed += msgLength;
        totalCount++;
        // track observed min/max message length
        this.maxMsgSz = Math.max(maxMsgSz, msgLength);
        this.minMsgSz = Math.min(minMsgSz, msgLength);

        // send the message and record whether it succeeded
        boolean statusOk = false;

        try {
            statusOk = send(currentMsg);
        } catch (Exception e) {
            // A throwing send leaves statusOk false, so the finally block logs the summary and
            // keeps the message before the exception propagates.
            throw e;
        }finally {
            if (statusOk) {
                numMsgSent++;
                bytesSent += msgLength;
                // current buffer reuse
                currentBuf.setLength(0);
                if (trimEnabled && (maxMsgSz > SZ_10KB) && (minMsgSz < (maxMsgSz / XFACTOR))) {
                    trimBuffer();
                }
                currentBuf = null;
                currentMsg = null;
            } else {
                String summary = "";
                if (msgLength <= 200) {
                    summary = currentMsg;
                } else {
                    // For long messages the summary keeps the first 150 and last 45 characters.
                    // Example: a 1000-character message logs characters 0–149, then "]...[", then
                    // characters 955–999.
                    final int headerIndex = 150;

                    final int tailIndex = (msgLength - 45);

                    String header = currentMsg.substring(0, headerIndex);
                    String middle = "]...[";
                    String trailer = currentMsg.substring(tailIndex);
                    summary = header + middle + trailer;
                }
                logger.info("Message not able to be processed: length=" + msgLength + ", summary=[" + summary + "]");
            }
        }

        return statusOk;
    }

    private void trimBuffer() {
        // don't allow this buffer to get too big since we're reusing it its entire lifetime
        // and we just got rid of a large buffer, trim the size
        currentBuf.trimToSize();

        if (logger.isDebugEnabled()) logger.debug("trim buffer: largest msg exceeded 10kb && is " + XFACTOR + "x smallest msg: smallest msg=" + minMsgSz + "; largest msg=" + maxMsgSz);
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public void close() {
        writer.close();
    }

    public int getNumMsgSent() {
        return numMsgSent;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean b) {
        this.disabled = b;
    }

    /**
     * Add Metrics reporting to this target.
     */
    public void setMetrics(DsMetric formatterMetrics) {
    	this.formatterMetrics = formatterMetrics;
    	// a decorator on the same buffer reports into the metric handed in, through which the
    	// handler reaches it
    	writer.flush();
    	writer = new NgPrintWriterDecorator(new PrintWriter(new BufferedWriter(dataBuffer)), formatterMetrics);
    	formatterMetrics.setPrintWriterDecorator((NgPrintWriterDecorator) writer);
    }

    public DsMetric getMetrics() {
    	return formatterMetrics;
    }
}
