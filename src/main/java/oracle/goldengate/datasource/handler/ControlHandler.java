/*
 * Wraps the base handler's operation and commit callbacks with optional sleeps and with checks
 * that throw GGException once a configured limit is reached: sent operations, sent transactions,
 * group commits or elapsed time. Setters fill the limit fields from numbers or from strings.
 * operationAdded and transactionCommit each run a check before the event, pause, count the event,
 * delegate to the superclass, count it as sent, then run a second check. The commit limit is
 * tested only in groupCommit. The counters and the start time are shared by these checks, the
 * status strings and the getters.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.format.StringBufferTarget;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.Units;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Control sample handler providing a number of hooks into the internal handler processing:
 * pausing before operations and transaction commits, and intentionally forcing a failure
 * after a number of operations, transactions, commits or an elapsed time.
 * 
 */
public class ControlHandler extends AbstractHandler {
  /** logging infrastructure */
  private static final Logger logger =
      LoggerFactory.getLogger(ControlHandler.class);

  /**
   * Reference point for the elapsed-time limit and status strings, taken at construction, so time
   * before init also counts.
   */
  private final long beginTime_nano = System.nanoTime();

  /** default pause is none */
  private long opPause = 0; 
  /**
   * Both pauses are milliseconds; callers sleep only when the value is greater than 0.
   */
  private long txPause = 0; 

  // control for interactive forced failure
  private int failAfterOps = -1;
  /**
   * -1 disables these limits; the checks use >= 0, so a value of 0 fails right after the first
   * event of that kind.
   */
  private int failAfterTxs = -1;

  /**
   * The commit check requires a value greater than 0, so 0 disables it just like -1.
   */
  private int failAfterCommit = -1;
  /**
   * Kept in step by setFailAfterTimeMS: 2000 ms gives 2,000,000,000 ns, and -1 ms gives -1,000,000
   * ns, which is still negative and therefore disabled.
   */
  private long failAfterTime_ms = -1;
  private long failAfterTime_nano = -1;
  /**
   * Number of groupCommit calls, compared with failAfterCommit.
   */
  private long groupCommitCount = 0;
  /**
   * Totals rise before the superclass call and the "sent" counts after it returns, so if the
   * superclass throws, the total stays one ahead of sent.
   */
  private long numOp = 0;
  private long numTx = 0;
  private long numOpSent = 0;
  private long numTxSent = 0;
  /**
   * Gates the pause info messages and the debug dump of formatted content.
   */
  private Boolean verbose = false;

  /**
   * beforeEvent checks can trip only the time limit; the op and tx limits are tested only
   * afterEvent.
   */
  private enum EventTiming {
    beforeEvent, afterEvent;
  }

  /** target that only logs the formatted content when verbose debugging is enabled */
  protected final StringBufferTarget target = new StringBufferTarget() {
    @Override
    public boolean send(String txt) throws Exception {
      // Always reports success; content is only logged when debug logging and verbose are both on,
      // otherwise it is dropped.
      if (logger.isDebugEnabled() && ControlHandler.this.verbose) {
        logger.debug("============== content ===========");
        logger.debug(txt);
      }
      return true;
    }
  };


  public final long getTotalNumOps() {
    return numOp;
  }


  public final long getTotalNumTx() {
    return this.numTx;
  }


  public final long getNumOpsSent() {
    return numOpSent;
  }


  public final long getNumTxSent() {
    return numTxSent;
  }


  @Override
  public String getDescription() {
    String s = "Control handler:  ";
    // Adds one phrase per active setting; fields still at -1 are left out.
    if (this.opPause > 0)
      s += " Pause on operation (" + Convert.formatElapsedTime(this.getOpPause()) + ").";
    if (this.txPause > 0)
      s += " Pause on transaction (" + Convert.formatElapsedTime(this.getTxPause()) + ").";
    if (this.failAfterOps != -1)
      s += " Fail after " + this.failAfterOps + " operations.";
    if (this.failAfterTxs != -1)
      s += " Fail after " + this.failAfterTxs + " transactions.";
    if (this.failAfterCommit != -1)
      s += " Fail after " + this.failAfterCommit + " commits.";
    if ((this.failAfterTime_ms != -1)) {
      s += " Fail after " + Convert.formatElapsedTime(this.failAfterTime_ms) + ".";
    }
    /** debugging control evaluation... **/
    if ((this.failAfterTime_nano != -1)
        && (this.failAfterTime_nano != (this.failAfterTime_ms * 1000000)))
    {
      // Reached only when the nanosecond limit no longer equals ms * 1,000,000, which
      // setFailAfterTimeMS never produces by itself.
      logger.info("time_ms: " + failAfterTime_ms);
      logger.info("time_ns: " + failAfterTime_nano);
      s +=
          " Fail after (nanoseconds): " + Convert.formatElapsedTimeNano(this.failAfterTime_nano)
              + ".";
    }

    return s;

  }


  public String reportStatus() {
    String s = "";

    // Sent counts are the events the superclass accepted; totals include an event whose delegation
    // threw.
    s += " (tx_sent=" + getNumTxSent() + "  tx_total=" + getTotalNumTx() + ", ";
    s += "op_sent=" + getNumOpsSent() + ", op_total=" + getTotalNumOps() + ")";
    return s;

  }


  public void setOpPauseMS(long opPause) {
    this.opPause = opPause;
    logger.debug("setting pause interval on operation: " + Convert.formatElapsedTime(this.opPause));
  }


  /**
   * The text is parsed as a duration in milliseconds with no range check.
   */
  public void setOpPause(String pauseStr) {
    // ignoring checking
    setOpPauseMS(Convert.parseTime(pauseStr, Units.TIME.ms));
  }


  public void setTxPauseMS(long txPause) {
    logger.debug("setting pause interval during TX commit: " + Convert.formatElapsedTime(txPause));
    this.txPause = txPause;
  }


  public String getTxPauseStr() {
    return Convert.formatElapsedTime(getTxPause());
  }


  public String getOpPauseStr() {
    return Convert.formatElapsedTime(this.getOpPause());
  }


  public void setTxPause(String pauseStr) {
    setTxPauseMS(Convert.parseTime(pauseStr, Units.TIME.ms));
  }


  public void setFailAfter(String quantity) {
    // Null, empty or blank input is rejected before any suffix test.
    if (quantity == null || quantity.trim().equals("")) {
      throw new ConfigException("Unable to force failure in script handler; "
          + "unknown quantity specified, \"" + quantity + "\".");
    }

    // The number is taken by deleting every non-digit, so "100 ops" gives 100; a string with no
    // digits makes parseInt throw NumberFormatException.
    if (quantity.endsWith("ops") || quantity.endsWith("op")) {
      this.setFailAfterOps(Integer.parseInt(quantity.replaceAll("\\D", "")));
    } else if (quantity.endsWith("txs") || quantity.endsWith("tx")) {
      this.setFailAfterTxs(Integer.parseInt(quantity.replaceAll("\\D", "")));
    } else if (quantity.endsWith("commits") || quantity.endsWith("commit")) {
      this.setFailAfterCommit(Integer.parseInt(quantity.replaceAll("\\D", "")));
    } else {
      // Any text without an op, tx or commit suffix is parsed as a duration.
      setFailAfterTime(quantity);
    }
  }


  @Override
  public void init(DsConfiguration conf, DsMetaData metaData) {
    super.init(conf, metaData);

    if (logger.isTraceEnabled()) {
      logger.trace("init() control handler complete");
    }
  }


  @Override
  public GGDataSource.Status transactionBegin(final DsEvent e, final DsTransaction tx) {
    GGDataSource.Status ret = super.transactionBegin(e, tx);

    return ret;
  }


  @Override
  public GGDataSource.Status operationAdded(final DsEvent e, final DsTransaction tx, final DsOperation op) {
    GGDataSource.Status retVal = GGDataSource.Status.OK;

    // Runs before the pause, so a time limit that has already passed fails without sleeping or
    // forwarding the operation.
    checkIfTimeToFail(EventTiming.beforeEvent);

    if (this.getOpPause() > 0) {
      try {
        if (verbose)
          logger.info("pausing before operation add.... " + this.getOpPauseStr()
              + ":  op id=" + op.getPosition());
        Thread.sleep(this.getOpPause());

      } catch (InterruptedException ex) {
        logger.debug("exception during sleep: " + ex);
        // Restores the interrupt flag so code further up can see it; the operation still proceeds
        // after the shortened pause.
        Thread.currentThread().interrupt();
      }
    }

    numOp++;
    retVal = super.operationAdded(e, tx, op);

    numOpSent++;

    // With failAfterOps = 3, the third operation is forwarded to the superclass and then this
    // check throws; so does every later one.
    checkIfTimeToFail(EventTiming.afterEvent);

    return retVal;
  }


  @Override
  public GGDataSource.Status transactionCommit(final DsEvent e, final DsTransaction tx) {
    GGDataSource.Status retVal = GGDataSource.Status.OK;

    // As in operationAdded, only the time limit can fail at this point.
    checkIfTimeToFail(EventTiming.beforeEvent);

    if (this.getTxPause() > 0) {
      try {
        if (verbose)
          logger.info("pausing before transaction commit.... " + this.getTxPauseStr()
              + ":  tx id=" + tx.getTranID());
        Thread.sleep(this.getTxPause());

      } catch (InterruptedException ex) {
        logger.debug("exception during sleep: " + ex);
        Thread.currentThread().interrupt();
      }
    }

    // Only commits are counted; a rolled-back transaction never raises numTx.
    numTx++;
    retVal = super.transactionCommit(e, tx);

    numTxSent++;

    // With failAfterTxs = 2, the second commit goes through the superclass and then this check
    // throws.
    checkIfTimeToFail(EventTiming.afterEvent);

    return retVal;
  }


  @Override
  public int groupPrepare(final GGTranID id) {
    return super.groupPrepare(id);
  }


  @Override
  public void groupCommit(final GGTranID id, final boolean onePhase) {
    // The counter rises and the superclass commits before the check, so with failAfterCommit = 5
    // the fifth commit reaches the target and then the exception follows, as on every later call.
    groupCommitCount++;
    super.groupCommit(id, onePhase);

    // NOTE: Fail after commit is only checked here (not as part of normal evaulation block)
    if (failAfterCommit > 0 && groupCommitCount >= failAfterCommit) {
      throw new GGException("Forcing failure, after " + groupCommitCount
          + " commits to the target system (num op=" + this.getNumOpsSent() + ")");
    }
  }


  /**
   * A reached limit is reported by throwing GGException; when the method returns, the result is
   * always false.
   */
  private boolean checkIfTimeToFail(EventTiming when) {
    boolean ret = false;
    // -1 means "not measured". Elapsed time is measured only for trace logging or the time limit;
    // otherwise statusStr receives -1 and measures it there.
    long elapsed_nano = -1;

    // Elapsed time is computed here only so the trace line can show it.
    if (logger.isTraceEnabled()) {
      // get elapsed time only if debugging
      if (elapsed_nano == -1) {
        elapsed_nano = System.nanoTime() - beginTime_nano;
      }
      logger.trace("Check if forced failure:  " + "EventTiming=" + when + ", " + "tx_sent="
          + this.getNumTxSent() + "  tx_total=" + this.getTotalNumTx() + ", " + "failAfterTxs="
          + this.failAfterTxs + ", " + ", op_sent=" + this.getNumOpsSent() + ", op_total="
          + this.getTotalNumOps() + ", failAfterOps=" + this.failAfterOps + ", " + ", elapsed = "
          + Convert.formatElapsedTimeNano(elapsed_nano) + ", failAfterTime="
          + Convert.formatElapsedTimeNano(this.failAfterTime_nano));
    }

    if (failAfterTxs >= 0 && when == EventTiming.afterEvent && getNumTxSent() >= failAfterTxs) {
      logger.warn("Forcing failure, 'control' handler set to fail after: " + failAfterTxs
          + " transactions.");
      throw new GGException("Forcing failure, after " + failAfterTxs + " transactions"
          + statusStr(elapsed_nano));
    }

    if (failAfterOps >= 0 && when == EventTiming.afterEvent && getNumOpsSent() >= failAfterOps) {
      logger.warn("Forcing failure, 'control' handler set to fail after: " + failAfterOps
          + " operations.");
      throw new GGException("Forcing failure, after " + failAfterOps + " operations"
          + statusStr(elapsed_nano));
    }

    // The time limit is tested at both timings; elapsed time is measured from construction.
    if (failAfterTime_nano >= 0) {
      if (elapsed_nano == -1) {
        elapsed_nano = System.nanoTime() - beginTime_nano;
      }

      if (elapsed_nano >= failAfterTime_nano) {
        logger.warn("Forcing failure, 'control' handler set to fail after: "
            + Convert.formatElapsedTimeNano(this.failAfterTime_nano));
        throw new GGException("Forcing failure, after " + Convert.formatElapsedTimeNano(elapsed_nano)
            + statusStr(elapsed_nano));
      }
    }

    if (logger.isTraceEnabled())
      logger.trace("...no forced failure... continuing...");

    return ret;
  }

  private String statusStr(long time_nano)
  {
    // A negative argument means "not measured", so the elapsed time is computed here instead.
    if (time_nano < 0)
      time_nano = System.nanoTime() - beginTime_nano;

    return " (tx_sent=" + this.getNumTxSent() + ", " + "tx_total=" + this.getTotalNumTx() + ", "
        + "op_sent=" + this.getNumOpsSent() + ", " + "op_total=" + this.getTotalNumOps() + ", "
        + "elapsed=" + Convert.formatElapsedTimeNano(time_nano) + ")";
  }

  public long getOpPause() {
    return opPause;
  }


  public long getTxPause() {
    return txPause;
  }


  public int getFailAfterOps() {
    return failAfterOps;
  }


  public void setFailAfterOps(int failAfterOps) {
    this.failAfterOps = failAfterOps;
  }


  public int getFailAfterTxs() {
    return failAfterTxs;
  }


  public void setFailAfterTxs(int failAfterTxs) {
    this.failAfterTxs = failAfterTxs;
  }


  public int getFailAfterCommits() {
    return failAfterCommit;
  }


  public void setVerbose(Boolean isVerbose) {
    // Null is rejected with ConfigException.
    this.verbose = isVerbose;
    logger.debug("setting verbose: " + isVerbose + " => " + this.verbose);
    if (verbose == null) {
      throw new ConfigException(
          "Unable to set property; expected boolean value (true/false). Received 'null'");
    }
  }


  public void setFailAfterCommit(int failAfterCommit) {
    this.failAfterCommit = failAfterCommit;
  }


  public long getFailAfterTime() {
    return failAfterTime_ms;
  }


  public void setFailAfterTimeMS(long failAfterTime) {
    this.failAfterTime_ms = failAfterTime;
    // Converts the millisecond limit to nanoseconds for the comparison in checkIfTimeToFail.
    this.failAfterTime_nano = this.failAfterTime_ms * (1000 * 1000);
  }


  public void setFailAfterTime(String failAfterTime) {
    // The text is parsed as a duration in milliseconds, the same way as the pause setters.
    setFailAfterTimeMS(Convert.parseTime(failAfterTime, Units.TIME.ms));
  }
}
