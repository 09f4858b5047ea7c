package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * <p>Formats transactions and operations into a writer. A formatter works in
 * operation mode (one operation at a time) or transaction mode (whole
 * transactions). Implementations are configured through bean setters, then
 * {@link #init(DsConfiguration, DsMetaData)} is called once.
 *
 * @see DsFormatterAdapter
 */
public interface DsFormatter {

  /**
   * Called once, before any output.
   *
   * @param conf the configuration
   * @param meta the metadata of the data source
   */
  public void init(DsConfiguration conf, DsMetaData meta);

  /**
   * Start of a transaction (called while the transaction is still open).
   */
  public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

  /**
   * A whole committed transaction.
   */
  public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

  /**
   * End of a committed transaction, after its output.
   */
  public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

  /**
   * A single operation.
   *
   * @param tx the transaction of the operation; may be null
   * @param op the operation
   * @param tMeta the metadata of the operation's table; may be null
   * @param output where the output goes
   */
  public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output);

  /**
   * Writes the header, if the formatter has one.
   */
  public void header(PrintWriter output);

  /**
   * Writes the footer, if the formatter has one.
   */
  public void footer(PrintWriter output);

  /**
   * @return true if the formatter wants a header written
   */
  public boolean useHeader();

  /**
   * @return true if the formatter wants a footer written
   */
  public boolean useFooter();

  public void setUseHeader(boolean useHeader);

  public void setUseFooter(boolean useFooter);

  /**
   * @return the mode of the formatter (op or tx)
   */
  public TxOpMode getMode();

  public void setMode(TxOpMode mode);

  /**
   * @return true in operation mode, false in transaction mode
   */
  public boolean isOperationMode();

  /**
   * @param opMode true for operation mode, false for transaction mode
   */
  public void setOperationMode(boolean opMode);

  /**
   * @return a human-readable description of the formatter
   */
  public String getDescription();
}
