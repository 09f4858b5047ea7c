/*
 * Writes one text line for each transaction begin, operation, commit, rollback and metadata
 * change, after first passing the event to the superclass. The superclass status is ignored, and
 * OK is always returned. Lines go to the slf4j logger at info level unless a PrintWriter was
 * supplied, through a constructor or setWriter; in that case they are printed there, and destroy
 * closes that writer. Running counts of operations and commits feed the log lines and
 * reportStatus.
 */
package oracle.goldengate.datasource.handler;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Level;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger (aka, normal logging) handler
 */
public class LoggerHandler extends AbstractHandler {
  /**
   * Logging infrastructure.
   */
  private final Logger logger = LoggerFactory.getLogger(LoggerHandler.class);
  private Level level = Level.INFO;
  /** Use internal print writer, or set via setter. */
  private PrintWriter writer = null;
  /** maintain number op ops/transactions processed */
  private int numOps = 0;
  /**
   * Counts commits and is raised after the commit is logged, so a transaction's begin and commit
   * lines share one number starting at #0; a rollback leaves it unchanged, so the next transaction
   * reuses the number.
   */
  private int numTx = 0;

  public LoggerHandler() {
    super();
  }


  public LoggerHandler(Writer out) {
    // The PrintWriter does not auto-flush, so printed lines may stay buffered until the writer is
    // flushed or closed.
    writer = new PrintWriter(new BufferedWriter(out));
  }


  public LoggerHandler(OutputStream out) {
    // Bytes are encoded with the platform default charset.
    this(new OutputStreamWriter(out));
  }


  @Override
  public void init(final DsConfiguration conf, final DsMetaData metaData) {
    super.init(conf, metaData);
  }


  protected boolean isUsingLogger() {
    // The presence of a writer alone decides where log output goes.
    return (writer == null);
  }


  /**
   * Change output from LoggerHandler to an external Writer.
   *
   * @param newWriter Writer to receive the log messages.
   *                  If null, log messages are directed to the 'logger'.
   */
  public void setWriter(PrintWriter newWriter) {
    // Passing null sends later output back to the logger.
    writer = newWriter;
  }


  @Override
  public void destroy() {
    if (writer != null) {
      // Closing the PrintWriter also closes the Writer or stream it wraps.
      writer.close();
    }
    super.destroy();
  }


  /**
   * obj must not be null, since toString is called on it in both branches.
   */
  protected void log(Object obj) {
    if (isUsingLogger()) {
      logger.info(obj.toString());
    } else {
      writer.println(obj.toString());
    }
  }


  public void setLogLevel(Level logLevel) {
    level = logLevel;
  }


  protected Level getLogLevel() {
    return level;
  }


  @Override
  public GGDataSource.Status transactionBegin(final DsEvent e, final DsTransaction tx) {
    super.transactionBegin(e, tx);
    log("Transaction Begin event occurred: #" + numTx + " ( " + e + " ) " + tx);

    return GGDataSource.Status.OK;
  }


  @Override
  public GGDataSource.Status operationAdded(final DsEvent e, final DsTransaction tx, final DsOperation op) {
    super.operationAdded(e, tx, op);
    // Raised before logging, so the first operation is logged as #1.
    numOps++;
    log("Operation Added event occurred: xid='" + tx.getTranID() + "', #" + numOps + " ( " + e
        + " ) " + op);

    return GGDataSource.Status.OK;
  }


  @Override
  public GGDataSource.Status transactionCommit(final DsEvent e, final DsTransaction tx) {
    super.transactionCommit(e, tx);
    log("Transaction Commit event occurred:  #" + numTx + " ( " + e + " ) " + tx);

    numTx++;

    return GGDataSource.Status.OK;
  }


  @Override
  public GGDataSource.Status transactionRollback(final DsEvent e, final DsTransaction tx) {
    super.transactionRollback(e, tx);
    log("Transaction Rollback event occurred: ( " + e + " ) " + tx);
    return GGDataSource.Status.OK;
  }


  @Override
  public GGDataSource.Status metaDataChanged(final DsEvent e, final DsMetaData meta) {
    super.metaDataChanged(e, meta);

    log("Metadata Changed  event occurred: ( " + e + " ) " + meta);

    return GGDataSource.Status.OK;
  }


  @Override
  public String getDescription() {
    String s = "Logging output to ";
    if (isUsingLogger()) {
      s += "Logger " + logger.getName() + " (" + logger.toString() + ")";
    } else {
      s += "output stream";
    }
    return s;
  }


  public String reportStatus() {
    // Gives the operation and committed-transaction counts; toString reuses it.
    String s = "Number of ops: ( " + numOps + " ) tx: ( " + numTx + " ) ";
    return s;
  }


  @Override
  public String toString() {
    return "LoggerHandler: " + reportStatus();
  }

}
