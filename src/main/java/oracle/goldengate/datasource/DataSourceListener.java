package oracle.goldengate.datasource;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Receives the events of the data source: metadata changes, transaction begin, each operation,
 * commit or rollback, and DDL. Every handler is a listener; the data source passes each event to
 * each listener in the order of the handler list.
 */
public interface DataSourceListener {

  /** Life-cycle state of a listener. */
  public enum State {
    CREATED, INITIALIZED, DESTROYED
  }

  public State getState();

  public void setState(State s);

  public void init(DsConfiguration conf, DsMetaData metaData);

  public DsConfiguration getConfig();

  public void destroy();

  /** Filters consulted by the data source before each event; an event one refuses is not passed. */
  public List<DsEventFilter> getFilters();

  public void setExcludeCols(String tableColumnMap);

  public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap);

  public boolean isOperationMode();

  /** @param op_OR_tx "op" or "tx" */
  public void setMode(String op_OR_tx);

  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx);

  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op);

  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx);

  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx);

  public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta);

  public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType,
                                          String objectName, String ddlString);

  public String getDescription();

  public void setName(String n);

  public String getName();
}
