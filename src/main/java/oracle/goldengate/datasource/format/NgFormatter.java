package oracle.goldengate.datasource.format;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

/**
 * Formatter that writes into an NgFormattedData instead of a PrintWriter; the implementation
 * supplies its own container through createNgFormattedData.
 */
public interface NgFormatter {

  public abstract NgFormattedData createNgFormattedData();

  public abstract void init(DsConfiguration conf, DsMetaData meta);

  /**
   * The per-transaction and per-operation calls may throw any Exception.
   */
  public abstract void beginTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData formattedData)
      throws Exception;

  public abstract void formatOp(
      DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData formattedData)
      throws Exception;

  public abstract void endTx(DsTransaction tx, DsMetaData dbMeta, NgFormattedData formattedData)
      throws Exception;

  /**
   * Notifies the formatter that a DDL operation has been encountered.  
   * 
   * @param opType the DDL operation type
   * @param objectType the type of the affected object
   * @param objectOwner the owner of the affected object
   * @param objectName the name of the affected object
   * @throws Exception
   */
  public abstract void ddlOperation(
      DsOperation.OpType opType, ObjectType objectType, String objectOwner, String objectName)
          throws Exception;
  
  /**
   * Notifies the formatter that metadata has been changed.
   * 
   * @param event the metadata change event
   * @param tableMetaData the changed metadata
   * @throws Exception
   */
  public abstract void metaDataChanged(DsEvent event, DsMetaData tableMetaData)
      throws Exception;
}
