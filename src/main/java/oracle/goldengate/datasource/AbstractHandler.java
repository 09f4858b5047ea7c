/*
 * Provides default behaviour for every listener event, so that a handler only needs to override
 * the events it acts on. At init it keeps the configuration and metadata and initialises its
 * filters. It records the latest transaction and operation it is given, for subclasses to read
 * through getters, and otherwise answers OK. The state moves from CREATED to INITIALIZED in init
 * and to DESTROYED in destroy. The group callbacks only trace, and a startup retry policy is
 * exposed but reported as disabled.
 */
package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.DsMetric;
import oracle.goldengate.util.retry.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the handlers. Keeps what the data source hands in (name, configuration, metadata,
 * the current transaction and operation), the handler's mode, filters and custom properties, and
 * answers OK to every event. Subclasses override the events they act on and call the base method
 * first.
 */
public abstract class AbstractHandler implements DataSourceListener {
  private static final Logger logger = LoggerFactory.getLogger(AbstractHandler.class);

  private String name;
  private DsConfiguration config;
  private DsMetaData metaData;
  /**
   * Only init, destroy and setState change this value.
   */
  private State state = State.CREATED;
  private TxOpMode mode = TxOpMode.op;
  private boolean formatPerOp = false;
  /**
   * Filters must be added before init, because init is the only place their init(conf) runs; a
   * filter added later still gets destroy but never init.
   */
  private final List<DsEventFilter> filters = new ArrayList<>();
  /** All properties of this handler, full key names (gg.handler.name.prop). */
  private Map<Object, Object> customProperties;
  private final RetryPolicy retryPolicy = new RetryPolicy();
  private final RetryPolicy startupRetryPolicy = new RetryPolicy();
  /**
   * Taken once when the handler is constructed; a nanoTime value means something only as a
   * difference from another nanoTime reading, not as a clock time.
   */
  private final long startTimeNS = System.nanoTime();
  /**
   * Stays null until the first transactionBegin or operationAdded. Commit and rollback do not
   * clear it, so after a commit it still refers to the finished transaction.
   */
  private DsTransaction currentTx;
  /**
   * Stays null until the first operationAdded and keeps the last operation across transactions.
   */
  private DsOperation currentOp;

  /** Metric of the handler's output; set before any subclass constructor runs. */
  protected DsMetric handlerMetric = new DsMetric();

  public AbstractHandler() {
  }

  public AbstractHandler(TxOpMode mode) {
    this.mode = mode;
  }

  @Override
  public void init(DsConfiguration conf, DsMetaData metaData) {
    this.config = conf;
    this.metaData = metaData;
    // Each filter receives the same configuration as the handler, in the order the filters were
    // added.
    for (DsEventFilter f : filters) {
      f.init(conf);
    }
    state = State.INITIALIZED;
    logger.debug("init handler: {}", name);
  }

  @Override
  public void destroy() {
    for (DsEventFilter f : filters) {
      f.destroy();
    }
    state = State.DESTROYED;
    logger.debug("destroyed handler: {}", name);
  }

  @Override
  public abstract String getDescription();

  /** Status text logged by the data source when it ends. */
  public String reportStatus() {
    return getDescription();
  }

  @Override
  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
    // A subclass that overrides this without calling the base method leaves getCurrentTx pointing
    // at the previous transaction.
    currentTx = tx;
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
    currentTx = tx;
    currentOp = op;
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
    // Replaces the reference given at init, so getMetaData returns the object from the latest
    // change event.
    this.metaData = meta;
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType,
                                          String objectName, String ddlString) {
    return GGDataSource.Status.OK;
  }

  /* Group callbacks, around each transaction; the base class only traces them. */

  public void groupStart(GGTranID id, int flags) {
    logger.trace("groupStart {} {}", id, flags);
  }

  public int groupPrepare(GGTranID id) {
    logger.trace("groupPrepare {}", id);
    return 0;
  }

  public void groupCommit(GGTranID id, boolean onePhase) {
    logger.trace("groupCommit {} {}", id, onePhase);
  }

  public void groupRollback(GGTranID id) {
    logger.trace("groupRollback {}", id);
  }

  public void groupEnd(GGTranID id, int flags) {
    logger.trace("groupEnd {} {}", id, flags);
  }

  @Override
  public boolean isOperationMode() {
    // Any mode other than op, such as tx, gives false.
    return mode == TxOpMode.op;
  }

  @Override
  public void setMode(String op_OR_tx) {
    this.mode = TxOpMode.find(op_OR_tx);
  }

  public void addFilter(DsEventFilter filter) {
    filters.add(filter);
  }

  @Override
  public List<DsEventFilter> getFilters() {
    // Returns the live list, not a copy, so adding to it has the same effect as addFilter.
    return filters;
  }

  @Override
  public void setExcludeCols(String tableColumnMap) {
    // Only logs; nothing is stored, so no later call on this class sees the excluded columns.
    logger.warn("excluded columns are not applied by this handler: {}", tableColumnMap);
  }

  @Override
  public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap) {
    logger.warn("excluded columns are not applied by this handler: {}", tableColumnMap);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String n) {
    this.name = n;
  }

  @Override
  public State getState() {
    return state;
  }

  @Override
  public void setState(State s) {
    this.state = s;
  }

  @Override
  public DsConfiguration getConfig() {
    return config;
  }

  public DsMetaData getMetaData() {
    return metaData;
  }

  public DsTransaction getCurrentTx() {
    return currentTx;
  }

  public DsOperation getCurrentOp() {
    return currentOp;
  }

  public Map<Object, Object> getCustomProperties() {
    return customProperties;
  }

  public void setCustomProperties(Map<Object, Object> props) {
    this.customProperties = props;
  }

  /** In transaction mode, format each operation as it arrives. */
  public boolean getFormatPerOp() {
    return formatPerOp;
  }

  public void setFormatPerOp(boolean formatPerOp) {
    this.formatPerOp = formatPerOp;
  }

  public DsMetric getHandlerMetric() {
    return handlerMetric;
  }

  public void setHandlerMetric(DsMetric metric) {
    this.handlerMetric = metric;
  }

  public RetryPolicy getRetryPolicy() {
    return retryPolicy;
  }

  public RetryPolicy getStartupRetryPolicy() {
    return startupRetryPolicy;
  }

  /** Initialisation runs once, without retries. */
  public boolean isRetryAtStartupEnabled() {
    // Always false, whatever startupRetryPolicy holds.
    return false;
  }

  public long getStartTimeNS() {
    return startTimeNS;
  }
}
