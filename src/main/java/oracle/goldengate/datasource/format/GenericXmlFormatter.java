package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A generic XML formatter for transactions and operations.</p>
 *
 * <p>The key configuration flags of interest are:
 * <ul>
 *   <li>{@link #setUseHeader(boolean)} - For inserting an XML header</li>
 *   <li>{@link #setUseFooter(boolean)} - For appending a footer</li>
 *   <li>{@link #setMissing(boolean)} - For writing columns that have neither
 *   a before nor an after value</li>
 *   <li>{@link #setMissingBefore(boolean)} - For writing a
 *   {@code <before missing='true'/>} tag if the before value is missing</li>
 *   <li>{@link #setMissingAfter(boolean)} - For writing a
 *   {@code <after missing='true'/>} tag if the after value is missing</li>
 *   <li>{@link #setCompatible(String)} - Compatibility version</li>
 * </ul>
 */
public class GenericXmlFormatter extends DsFormatterAdapter {

  /** Logger for this class. */
  private static final Logger logger = LoggerFactory.getLogger(GenericXmlFormatter.class);

  /** A fixed, descriptive exception message */
  private static final String MSG_INVALID_COMPAT_VERSION =
      "Invalid compatibility version for message formatter. (Leave unset to" +
      " use latest version.) Example constraints (incrementing): 11.1," +
      " 11.2.1.0.0, 11.2.1, 11.2, 12.1.2, 12.1, (etc.)";

  /**
   * Null means unset. init fills it from the compatibility version, and setMissing overrides that.
   */
  private Boolean includeMissing = null;

  /**
   * Null means follow includeMissing once init runs.
   */
  private Boolean includeMissingBefore = null;

  private Boolean includeMissingAfter = null;

  /**
   * Zero means no version was set; setCompatible stores 1 or 2 from the versions array.
   */
  private int compatible = 0;

  private String compatibleStr = null;

  /** Compatibility version numbers. */
  private final int versions[] = { 1, 2 };

  /**
   * Field initializers run after the superclass constructor, so isOperationMode() here sees the
   * mode passed to the constructor.
   */
  private final String allTokenStartTag = this.isOperationMode() ? " <tokens>\n" : " <tokens>\n";

  private final String allTokenEndTag = this.isOperationMode() ? " </tokens>\n" : " </tokens>\n";

  private final String tokenStartTag = this.isOperationMode() ? "   <token>\n" : "   <token>\n";

  private final String tokenEndTag = this.isOperationMode() ? "   </token>\n" : "   </token>\n";

  /**
   * This is the one token tag whose indent depends on mode: five spaces in operation mode, three
   * in transaction mode.
   */
  private final String tokenNameStart = this.isOperationMode() ? "     <Name>" : "   <Name>";

  private final String tokenNameEnd = this.isOperationMode() ? "</Name>\n" : "</Name>\n";

  private final String tokenValueStart = this.isOperationMode() ? "     <Value>" : "     <Value>";

  private final String tokenValueEnd = this.isOperationMode() ? "</Value>\n" : "</Value>\n";

  protected final static String CONST_STR_DEFAULT_HEADER_XML = "<?xml version='1.0' encoding='UTF-8'?>";

  protected final static String CONST_STR_DEFAULT_FOOTER_XML = "<!-- end -->";

  /**
   * <p>Set the compatibility to a version supported by this
   * implementation.
   *
   * @param compat - The version number of the formatter to use
   * @throws ConfigException if the version is not supported
   */
  public void setCompatible(final String compat) {
    // Only the six listed strings are accepted, e.g. "11.1" gives version 1 and "11.2.1" gives 2.
    // Any other string throws ConfigException, and null throws NullPointerException.
    if (compat.equals("11.1") || compat.equals("11.1.1") || compat.equals("11.2.1.0.0")) {
      this.compatible = versions[0];
      this.compatibleStr = compat;
    }
    else if (compat.equals("11.2") || compat.equals("11.2.1") || compat.equals("11.2.1.0.1")) {
        this.compatible = versions[1];
        this.compatibleStr = compat;
    }
    else {
      throw new ConfigException(MSG_INVALID_COMPAT_VERSION);
    }

  }

  /**
   *
   * @return String - compatible version, or null if unset.
   */
  public String getCompatible() {
    return this.compatibleStr;
  }

  /**
   *
   * @return int - The version to use, or zero if unset
   */
  public int getCompatibleNumber() {
    return this.compatible;
  }

  /**
   * @param b If true, columns without a before and after value are written
   * with a {@code <missing/>} tag; if false, such columns are skipped.
   *
   * @see #setMissingBefore(boolean)
   * @see #setMissingAfter(boolean)
   */
  public void setMissing(final boolean b) {
    this.includeMissing = b;
  }

  /**
   *
   * @return boolean - {@code true} if columns without a before and after
   * value are written
   *
   * @see #setMissingBefore(boolean)
   * @see #setMissingAfter(boolean)
   */
  public boolean isMissing() {
    // This unboxes the field, so calling it before init or setMissing throws NullPointerException.
    // The same holds for isMissingBefore and isMissingAfter.
    return this.includeMissing;
  }

  /**
   *
   * @param b If true, a missing before value is written as {@code <before missing='true'/>}
   * @see #setMissing(boolean)
   * @see #setMissingAfter(boolean)
   */
  public void setMissingBefore(final boolean b) {
    this.includeMissingBefore = b;
  }

  /**
   *
   * @return boolean - {@code true} if a missing before value is written
   *
   * @see #setMissing(boolean)
   * @see #setMissingAfter(boolean)
   */
  public boolean isMissingBefore() {
    return this.includeMissingBefore;
  }

  /**
   * @param b - If true, a missing after value is written as
   * {@code <after missing='true'/>}; otherwise the {@code <after>} tag is
   * suppressed.
   *
   * @see #setMissingBefore(boolean)
   * @see #setMissing(boolean)
   */
  public void setMissingAfter(final boolean b) {
    this.includeMissingAfter = b;
  }

  public boolean isMissingAfter() {
    return this.includeMissingAfter;
  }

  /**
   * <p>
   * Create a formatter using operation mode by default.
   */
  public GenericXmlFormatter() {
    super(TxOpMode.op);
  }

  /**
   * <p>
   * Create a formatter using the given mode.
   *
   * @param mode transaction or operation mode
   */
  public GenericXmlFormatter(final TxOpMode mode) {
    super(mode);
  }

  /**
   * Called at initialization time, initializes the parent and then
   * handles configuration of missing values.
   */
  @Override
  public void init(final DsConfiguration conf, final DsMetaData meta) {
    super.init(conf, meta);

    // unless set, missing columns are only written for the first compatibility version
    if (this.includeMissing == null) {
      // With no compatibility set, compatible is 0, not versions[0] (1), so missing columns
      // default to off. setCompatible("11.1") before init turns them on.
      this.includeMissing = (compatible == versions[0]);
    }

    // -- Configure the before-missing (defaults to includeMissing):
    if (this.includeMissingBefore == null) {
      this.includeMissingBefore = this.includeMissing;
    }

    // -- Configure the after-missing (defaults to includeMissing):
    if (this.includeMissingAfter == null) {
      this.includeMissingAfter = this.includeMissing;
    }

    assert (this.includeMissing != null) : "includeMissing";
    assert (this.includeMissingBefore != null) : "includeMissingBefore";
    assert (this.includeMissingAfter != null) : "includeMissingAfter";
  }

  /**
   * <p>
   * Print the XML header as: {@code <?xml version='1.0' encoding='UTF-8'?>}
   */
  public void header(final PrintWriter output) {
    if (this.useHeader()) {
      output.print(CONST_STR_DEFAULT_HEADER_XML);
      output.print(EOL);
    }
  }

  /**
   * <p>
   * Print the XML footer as: <code>&lt;!-- end --&gt;</code>
   */
  public void footer(final PrintWriter output) {
    if (this.useFooter()) {
      output.print(CONST_STR_DEFAULT_FOOTER_XML);
      output.print(EOL);

      // Output is flushed here only when a footer is written.
      output.flush();
    }
  }

  /**
   * <p>
   * In per-operation formatting, write the start tag for a transaction, with
   * a {@code %s} placeholder for the number of operations.
   */
  public void beginTx(final DsTransaction tx, final DsMetaData dbMeta, final PrintWriter output) {

    // The operation count is not known yet, so "%s" is written in its place; endTx adds the count
    // as a prefix parameter.
    if (this.isFormatPerOp()) {
      StringBuilder sb = new StringBuilder();
      sb.append("<transaction tid='").append(tx.getTranID()).append("' ").append("ts='").append(tx.getStartTxTimeAsString()).append("' ").append("ops='").append("%s").append("' ").append("commitTs='").append(tx.getTimestampAsString()).append("'>").append(EOL);
      output.print(sb.toString());
    }
  }
  /**
   * <p>
   * Write the transaction start tag and all operations of the transaction.
   */
  public void formatTx(final DsTransaction tx, final DsMetaData dbMeta, final PrintWriter output) {
    // Operation mode writes the end tag flush left; transaction mode indents it by one space.
    final String operation_end_tag = this.isOperationMode() ? "</operation>" + EOL : " </operation>" + EOL;

    StringBuilder sb = new StringBuilder();
    // ops is the count from tx.getSize(), written before any operation.
    sb.append("<transaction tid='").append(tx.getTranID()).append("' ").append("ts='").append(tx.getStartTxTimeAsString()).append("' ").append("ops='").append(tx.getSize()).append("' ").append("commitTs='").append(tx.getTimestampAsString()).append("'>").append(EOL);

    TableName prevTable = null;
    TableMetaData tMeta = null;

    for (DsOperation op : tx) {
      TableName currTable = op.getTableName();
      tMeta = currTable.equals(prevTable) ?
          tMeta : dbMeta.getTableMetaData(currTable);

      if (logger.isTraceEnabled()) {
        logger.trace("tableMetaData table:  " + currTable + ", tableMeta: " + tMeta);

        // check for mismatched versions...
        if ((tMeta != null) && !tMeta.equals(dbMeta.getTableMetaData(currTable))) {
          logger.error("Meta-data has been updated on TABLE: '" + currTable + "', processing operations in TX:" + tx);
        }
      }

      if (tMeta == null) {
        logger.error("Meta-data is NULL on TABLE: '" + currTable + "', using dbMetaData:" + EOL + dbMeta + EOL + " processing operations in TX:" + tx);
      }

      this.internalFormatOp(tx, op, tMeta, sb);

      // Tokens here follow the transaction's include flag, while formatOp follows the operation's
      // own flag.
      if (tx.getIncludeTokens()) {
        this.formatTokens(sb, op);
      }

      sb.append(operation_end_tag);
    }

    // The whole transaction is built in memory and printed once, so none of it reaches the writer
    // if formatting any operation throws.
    output.print(sb.toString());

  }

  /**
   * <p>
   * Write the ending tag for a transaction document.
   */
  public void endTx(final DsTransaction tx, final DsMetaData dbMeta, final PrintWriter output) {
    output.print("</transaction>" + EOL);

    if (this.isFormatPerOp()) {
      // supplies the operation count for the placeholder written in beginTx
      this.getMetrics().getPrintWriterDecorator().getPrefixParams().add(String.valueOf(tx.getOperations().size()));
    }

    // Flushes after every transaction, whether or not a footer is used.
    output.flush();
  }

  /**
   * <p>
   * Write a <em>single</em> operation.
   */
  public void formatOp(final DsTransaction tx, final DsOperation op, final TableMetaData tMeta, final PrintWriter output) {
    final String operation_end_tag = this.isOperationMode() ? "</operation>" + EOL : " </operation>" + EOL;

    StringBuilder sb = new StringBuilder();

    this.internalFormatOp(tx, op, tMeta, sb);

    if (op.getIncludeTokens()) {
      this.formatTokens(sb, op);
    }

    sb.append(operation_end_tag);

    // Unlike endTx, this does not flush.
    output.print(sb.toString());
  }

  /**
   * Writes the operation start tag and its columns.
   *
   * @param tx  The current {@link DsTransaction}
   * @param op The current {@link DsOperation}
   * @param tMeta The current {@link TableMetaData}
   * @param sb XML document being built
   */
  private void internalFormatOp(final DsTransaction tx, final DsOperation op, final TableMetaData tMeta, final StringBuilder sb) {
    // The start tag carries the same mode-dependent indent as the end tags written by the callers.
    final String operation_start_tag = this.isOperationMode() ? "<operation table='" : " <operation table='";

    sb.append(operation_start_tag).append(op.getTableName().getOriginalName()).append("' ").append("type='").append(op.getOperationType()).append("' ").append("ts='").append(op.getTimestampAsString()).append("' ").append("pos='").append(op.getPosition());
    // A truncate has no columns: its tag gets no numCols, and tMeta is never read.
    if (op.getOperationType() != DsOperation.OpType.DO_TRUNCATE) {
      sb.append("' ").append("numCols='").append(op.getColumns().size()).append("'>").append(EOL);

      int cIndex = 0;
      for (DsColumn col : op.getColumns()) {
        // Columns are paired with metadata by position: the first column uses index 0, the second
        // index 1, and so on.
        ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);

        this.formatColumn(col, cMeta, sb);
      }
    } else {
      sb.append("'>").append(EOL);
    }

  }

  /**
   * <p>Writes the before and after values of a column to the document under
   * elements such as:
   * <br><br>
   * {@code <col name='B' index='1'>
   *    <after><![CDATA[this is column B]]></after>
   * </col>} <br>
   * <br>
   * Null values are written as {@code isNull='true'}; missing values are
   * written as {@code missing='true'} depending on {@link #isMissingBefore()}
   * and {@link #isMissingAfter()}. Columns with neither value are skipped
   * unless {@link #isMissing()} is set.
   *
   * @param col DsColumn to format
   * @param meta is used for column index/name, which can't be determined from the DsColumn
   * @param sb XML representation of the column being formatted
   */
  protected void formatColumn(final DsColumn col, final ColumnMetaData meta, final StringBuilder sb) {
    final DsColumn before = col.getBefore();
    final DsColumn after = col.getAfter();
    // A column with neither value is dropped entirely unless isMissing() is set. When it is
    // written, meta must not be null.
    if ((before == null) && (after == null) && !this.isMissing()) {
      return;
    }

    sb.append(" <col name='").append(meta.getColumnName()).append("' ").append("index='").append(meta.getIndex()).append("'>").append(EOL);

    // Only reached with isMissing() set; the column gets a single <missing/> element instead of
    // before and after.
    if ((before == null) && (after == null)) {
      sb.append("  <missing/>").append(EOL);
    } else {

      // A present but null value is written as isNull='true', which differs from missing='true'
      // for an absent value.
      if (before != null) {
        if (before.isValueNull()) {
          sb.append("   <before isNull='true'/>").append(EOL);
        } else {
          // Values go into CDATA as getValue() returns them, with any "]]>" split across two
          // sections.
          sb.append("   <before><![CDATA[").append(NgUtil.escapeCData(before.getValue())).append("]]></before>").append(EOL);
        }
      } else if (this.isMissingBefore()) {
        sb.append("   <before missing='true'/>").append(EOL);
      }

      if (after != null) {
        if (after.isValueNull()) {
          sb.append("   <after isNull='true'/>").append(EOL);
        } else {
          sb.append("   <after><![CDATA[").append(NgUtil.escapeCData(after.getValue())).append("]]></after>").append(EOL);
        }
      } else if (this.isMissingAfter()) {
        sb.append("   <after missing='true'/>").append(EOL);
      }
    }

    sb.append(" </col>").append(EOL);
  }

  /**
   * <p>Writes <em>all</em> operation-level tokens to the document
   * under elements such as:
   * <br><br>
   * {@code <tokens>
   * <token>
   *   <Name><![CDATA[row_id]]></Name>
   *   <Value><![CDATA[AAAqssAAEAAAA048AA]]></Value>
   * </token>
   * ...
   * </tokens>} <br>
   *
   * @param sb The output XML document string to add the operation-specific tokens to
   * @param op Operation and tokens from which to add XML
   */
  public void formatTokens(final StringBuilder sb, final DsOperation op) {

    // The <tokens> wrapper is written even when the operation has no tokens.
    sb.append(this.allTokenStartTag);
    Map<String, DsToken> optTokenMap = op.getTokens();
    // Tokens are written in the iteration order of the map returned by getTokens().
    for (Map.Entry<String, DsToken> entry : optTokenMap.entrySet()) {
      sb.append(this.tokenStartTag);
      sb.append(this.tokenNameStart).append("<![CDATA[").append(entry.getKey()).append("]]>").append(this.tokenNameEnd);
      sb.append(this.tokenValueStart).append("<![CDATA[").append(NgUtil.escapeCData(entry.getValue().getValue())).append("]]>").append(this.tokenValueEnd);
      sb.append(this.tokenEndTag);
    }
    sb.append(this.allTokenEndTag);
  }



}
