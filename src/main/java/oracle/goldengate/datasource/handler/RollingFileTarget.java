/*
 * Writes formatted output through a RollingWriter that switches files when a size or time strategy
 * fires, and on each deliver writes the handler's footer before rolling. getWriter lazily builds
 * the strategy list from the rollover settings, then creates the RollingWriter and a PrintWriter
 * decorator that it registers with the metrics. The setters must therefore run before the first
 * getWriter. setHandler and getWriter must both run before deliver, because flushAndRoll uses the
 * handler and the RollingWriter.
 */
package oracle.goldengate.datasource.handler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.ErrorReporter;
import oracle.goldengate.util.FileSizeRolloverStrategy;
import oracle.goldengate.util.RollingWriter;
import oracle.goldengate.util.RolloverStrategy;
import oracle.goldengate.util.TimeIntervalRolloverStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RollingFileTarget extends FileTarget {

    private static final Logger logger = LoggerFactory.getLogger(RollingFileTarget.class);

    /**
     * Both writers stay null until the first getWriter call, which creates them together.
     */
    private PrintWriter writer = null;
    private RollingWriter rollingWriter = null;

    // Rolling
    private long rolloverSize = -1;
    /**
     * The -1 defaults for size, time and check interval leave getRolloverStrategy with no strategy
     * for size or time.
     */
    private long rolloverTime = -1;
    private long rolloverCheckInterval = -1;

    /**
     * The handler that writes the footer into the current file before it rolls.
     */
    private FileOutputHandler handler;

    public RollingFileTarget(String fileName) {
        super(fileName);
    }

    @Override
    public boolean deliver() {
        return flushAndRoll();
    }


    /**
     * Write the footer and roll over the file when a rollover is due.
     * @return true if no rollover was due or the rollover completed;  false on error.
     */
    public boolean flushAndRoll() {
        boolean deliveryComplete = false;

        // rollingWriter is created in getWriter, so that call must come first.
        boolean isTimeToRoll = rollingWriter.doRolloverCheck();
        if ( isTimeToRoll ) {
            // The footer goes to the file that is about to be closed, so each rolled file ends
            // with one.
            handler.generateFooter(true); // to the rolling writer stream
            // If writing the footer left an error, the rollover is skipped and false is returned.
            boolean err = hasError();
            if ( err ) {

                logger.trace("Error writing to rolling file, handler=" + handler.getName() + ", " + this);
                return false;
            }
            deliveryComplete = rollingWriter.doRollover();

            if ( logger.isTraceEnabled() ) {
                logger.trace("flushed old file, err=" + err + "; do rollover complete? " + deliveryComplete);
            }
            deliveryComplete = deliveryComplete && !err;
        }
        else {
            // When no rollover is due, delivery counts as complete.
            deliveryComplete = true;
            // do nothing, no need to roll
        }

        return deliveryComplete;
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // The assert is only checked when Java assertions are enabled.
            assert rollingWriter == null : "Rolling writer can only be initialized once.";

            List<RolloverStrategy> strategy = getRolloverStrategy();
            ErrorReporter errReporter = new ErrorReporter() {

                @Override
                public void error(String description, Exception cause, boolean printExceptionType) {
                    // Reports failures by logging a warning with the cause, and adds the exception
                    // class name when asked.
                    logger.warn(description + " -- " + cause.getLocalizedMessage()+(printExceptionType? "("+cause.getClass().getName()+")" : "") , cause);
                }
            };

            // The strategy list is fixed here, so later setter calls don't change this writer.
            rollingWriter = new RollingWriter( getFilename(), strategy, errReporter);

            // registered with the metrics as in FileTarget, so per-op formatting finds it
            writer = new NgPrintWriterDecorator(new PrintWriter(rollingWriter), getMetrics());
            getMetrics().setPrintWriterDecorator((NgPrintWriterDecorator) writer);
        }
        return writer;
    }


    public void close() {
        // writer is null until getWriter has been called.
        writer.flush();
        writer.close();
    }

    public long getRolloverSize() {
        return rolloverSize;
    }

    public void setRolloverSize(long rolloverSize) {
        this.rolloverSize = rolloverSize;
    }

    public long getRolloverTime() {
        return rolloverTime;
    }

    public void setRolloverTime(long rolloverTime) {
        this.rolloverTime = rolloverTime;
    }

    public long getRolloverCheck() {
        return this.rolloverCheckInterval;
    }

    public void setRolloverCheck(long rolloverCheckInterval) {
        this.rolloverCheckInterval=rolloverCheckInterval;
    }


    public List<RolloverStrategy> getRolloverStrategy() {

        RolloverStrategy s = null;
        List<RolloverStrategy> sList = new ArrayList<RolloverStrategy>();

        // Example: a size of 1048576 with a time of 0 yields a list holding only a
        // FileSizeRolloverStrategy, and both at -1 yield an empty list.
        long sizeRoll = getRolloverSize();
        long timeRoll = getRolloverTime();
        long checkMilliSecs = getRolloverCheck();

        if (sizeRoll > 0) {
            s = new FileSizeRolloverStrategy(sizeRoll);
            // Both strategies get the same check interval.
            s.setCheckInterval(checkMilliSecs);
            sList.add(s);
        }

        if (timeRoll > 0) {
            s = new TimeIntervalRolloverStrategy(timeRoll);
            s.setCheckInterval(checkMilliSecs);
            sList.add(s);
        }

        return sList;
    }

    public void setHandler(FileOutputHandler outputHandler) {
        this.handler = outputHandler;
    }
}
