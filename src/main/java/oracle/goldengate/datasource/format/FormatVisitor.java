/*
 * Visits transactions and operations and drives one formatter, writing all output to one shared
 * PrintWriter. The constructor requires metadata and a formatter and throws ConfigException if
 * either is null. An uncommitted transaction only gets its opening through beginTx. A committed
 * one may be written whole through formatTx, then operation by operation if the formatter is in
 * operation mode, then closed with endTx. Single-operation visits pass the transaction stored by
 * setCurrentTx, so it should be set before those visits or the formatter receives null.
 */
package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.DsVisitor;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the {@link DsVisitor} pattern used for formatting data.
 * Formats transactions and operations, and writes the results to the given writer.
 */
public class FormatVisitor implements DsVisitor {

  /** Logger for this class. */
  private static final Logger logger = LoggerFactory.getLogger(FormatVisitor.class);

  private final PrintWriter writer;
  private final DsMetaData dsMetaData;
  private final DsFormatter formatter;
  /**
   * The trace level is read once here, so a later change to the logger level is not seen by this
   * visitor.
   */
  private final boolean isTraceEnabled;
  private DsTransaction currentTx;
  /**
   * Defaults to false, so committed transactions go through formatTx unless this is set.
   */
  private boolean formatPerOp;

  public FormatVisitor(final DsConfiguration conf, final DsMetaData metaData, final DsFormatter formatter, final PrintWriter output) {
    super();

    this.dsMetaData = metaData;
    this.formatter = formatter;
    this.writer = output;
    this.isTraceEnabled = logger.isTraceEnabled();

    // The checks run after assignment, and the writer is not checked, so a null output reaches the
    // formatter unchanged.
    if (this.dsMetaData == null) {
      logger.error("Datasource metadata is unset. Failed to initialize FormatVisitor.");
      throw new ConfigException("Datasource metadata not configured.");
    }
    if (this.formatter == null) {
      logger.error("Formatter not configured. Failed to initialize FormatVisitor.");
      throw new ConfigException("Formatter not configured.");
    }
  }

  /**
   *
   * @param tx the transaction passed to the formatter when visiting single operations
   */
  public void setCurrentTx(final DsTransaction tx) {
    this.currentTx = tx;
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.datasource.DsVisitor#visit(oracle.goldengate.datasource.DsOperation)
   */
  public void visit(final DsOperation op) {
    if (this.isTraceEnabled) {
      logger.trace("begin formatting op=" + op.getPosition() + ": " + op);
    }

    TableMetaData tMeta = op.getTableMetaData();
    // Missing metadata only logs a warning; the null is still passed on, so the formatter has to
    // cope with it.
    if (tMeta == null) {
      logger.warn("No table metadata found for table: " + op.getTableName());
    }

    this.formatter.formatOp(this.currentTx, op, tMeta, this.writer);
  }

  /**
   *
   *
   * @see oracle.goldengate.datasource.DsVisitor#visit(oracle.goldengate.datasource.DsTransaction)
   */
  public void visit(final DsTransaction tx) {

    if (this.isTraceEnabled) {
      logger.trace("begin formatting tx => visit(DsTransaction tx)");
    }

    if (!tx.isCommitted()) {
      if (this.isTraceEnabled) {
        logger.trace("formatting tx => visit(DsTransaction tx) => tx is committed");
      }

      this.formatter.beginTx(tx, this.dsMetaData, this.writer);
    }
    else {
      if (this.isTraceEnabled) {
        logger.trace("formatting tx => visit(DsTransaction tx) => tx not yet committed");
      }

      assert tx.isCommitted() : "the TX must have been committed";

      // When false, formatTx writes the whole transaction in one call; when true, operation output
      // comes only from the loop below, and only in operation mode.
      if (!this.formatPerOp) {
        this.formatter.formatTx(tx, this.dsMetaData, this.writer);
      }

      if (this.formatter.isOperationMode()) {
        for (DsOperation op : tx.getOperations()) {
          // Metadata here comes from the visitor's DsMetaData by table name, not from
          // op.getTableMetaData() as in visit(DsOperation).
          TableMetaData tMeta = this.dsMetaData.getTableMetaData(op.getTableName());
          this.formatter.formatOp(tx, op, tMeta, this.writer);
        }
      }

      // endTx runs for every committed transaction, whatever formatPerOp or the formatter's mode
      // is.
      this.formatter.endTx(tx, this.dsMetaData, this.writer);
    }
  }

  @Override
  public String toString() {
    return "FormatVisitor: formatter(" + this.formatter + ") output(" + this.writer + ")";
  }

  public boolean isFormatPerOp() {
    return this.formatPerOp;
  }

  public void setFormatPerOp(final boolean formatPerOp) {
    this.formatPerOp = formatPerOp;
  }
}
