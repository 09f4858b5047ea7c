package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class of the formatters. Holds the configuration and metadata
 * given to {@link #init(DsConfiguration, DsMetaData)}, the op/tx mode, the
 * header/footer flags, the format-per-operation flag and the handler's
 * {@link DsMetric}. Header and footer write nothing by default.
 *
 * <p>The mode is stored by the constructor, so subclass field initialisers
 * may already call {@link #isOperationMode()}.
 */
public abstract class DsFormatterAdapter implements DsFormatter {

  private static final Logger logger = LoggerFactory.getLogger(DsFormatterAdapter.class);

  /** End of line written by the formatters. */
  protected static final String EOL = "\n";

  private TxOpMode mode;

  private DsConfiguration config;

  private DsMetaData metaData;

  private DsMetric metrics;

  private boolean formatPerOp = false;

  private boolean useHeader = true;

  private boolean useFooter = true;

  /**
   * Creates a formatter in transaction mode.
   */
  public DsFormatterAdapter() {
    this(TxOpMode.tx);
  }

  /**
   * @param mode operation or transaction mode
   */
  public DsFormatterAdapter(TxOpMode mode) {
    this.mode = mode;
  }

  /**
   * Stores the configuration and the metadata; subclasses call this first.
   */
  @Override
  public void init(DsConfiguration conf, DsMetaData meta) {
    if (logger.isDebugEnabled()) {
      logger.debug("init " + getClass().getSimpleName() + ", mode=" + mode);
    }
    this.config = conf;
    this.metaData = meta;
  }

  /**
   * @return the configuration given to init
   */
  public DsConfiguration getConfig() {
    return config;
  }

  /**
   * @return the metadata given to init
   */
  public DsMetaData getMetaData() {
    return metaData;
  }

  /**
   * @return the metrics set by {@link #setMetrics(DsMetric)}
   */
  public DsMetric getMetrics() {
    return metrics;
  }

  public void setMetrics(DsMetric metrics) {
    this.metrics = metrics;
  }

  /**
   * @return true if each operation of a transaction is formatted as it arrives
   */
  public boolean isFormatPerOp() {
    return formatPerOp;
  }

  public void setFormatPerOp(boolean formatPerOp) {
    this.formatPerOp = formatPerOp;
  }

  /**
   * Writes nothing.
   */
  @Override
  public void header(PrintWriter output) {
    // no header by default
  }

  /**
   * Writes nothing.
   */
  @Override
  public void footer(PrintWriter output) {
    // no footer by default
  }

  @Override
  public boolean useHeader() {
    return useHeader;
  }

  @Override
  public boolean useFooter() {
    return useFooter;
  }

  @Override
  public void setUseHeader(boolean useHeader) {
    this.useHeader = useHeader;
  }

  @Override
  public void setUseFooter(boolean useFooter) {
    this.useFooter = useFooter;
  }

  @Override
  public TxOpMode getMode() {
    return mode;
  }

  @Override
  public void setMode(TxOpMode mode) {
    this.mode = mode;
  }

  @Override
  public boolean isOperationMode() {
    return mode == TxOpMode.op;
  }

  @Override
  public void setOperationMode(boolean opMode) {
    this.mode = opMode ? TxOpMode.op : TxOpMode.tx;
  }

  /**
   * @return the simple class name of the formatter
   */
  @Override
  public String getDescription() {
    return getClass().getSimpleName();
  }
}
