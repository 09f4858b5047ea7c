package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Filter asked before an event is given to a handler. Each doProcess returns true to pass the
 * event on, false to filter it out.
 */
public interface DsEventFilter {
  /** Called once, before any event. */
  void init(DsConfiguration conf);

  void destroy();

  /** Transaction-level filter. */
  boolean doProcess(DsTransaction tx, DsMetaData metaData);

  /** Operation-level filter. */
  boolean doProcess(DsOperation op, DsMetaData metaData);

  /** Metadata-change filter. */
  boolean doProcess(TableMetaData tbl, DsMetaData metaData);

  /** DDL filter. */
  boolean doProcess(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText);
}
