/*
 * Caches, keyed by the original table name, the original names of that table's key columns, read
 * from an operation's table metadata. A lookup builds and stores the list on a miss.
 * metaDataChanged drops an entry so that the next lookup rebuilds it. The backing HashMap is not
 * synchronized. Callers get the cached list itself, so changing it changes later results.
 */
package oracle.goldengate.datasource.metacolumn;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;

public class MetaColumnPrimaryKeyColumns {
  
  private Map<String, List<String>> primaryKeyColumnsMap = new HashMap<String, List<String>>();

  public List<String> getPrimaryKeyColumnsList(Op oper) {
    String tableName = oper.getTableName().getOriginalName();
    List<String> primaryKeyColumnsList = primaryKeyColumnsMap.get(tableName);
    if (primaryKeyColumnsList == null) {
      primaryKeyColumnsList = initPrimaryKeyColumnsList(tableName, oper);
    }

    return primaryKeyColumnsList;
  }

  /**
   * Keeps the order of getKeyColumns. A table with no key columns caches an empty list and is not
   * rebuilt until its entry is removed.
   */
  private List<String> initPrimaryKeyColumnsList(String tableName, Op oper) {
    List<String> primaryKeyColumnsList = new LinkedList<String>();
    List<ColumnMetaData> keyColList = oper.getTableMeta().getKeyColumns();
    for (ColumnMetaData cmeta : keyColList) {
      String columnName = cmeta.getOriginalColumnName();
      primaryKeyColumnsList.add(columnName);
    }
    primaryKeyColumnsMap.put(tableName, primaryKeyColumnsList);

    return primaryKeyColumnsList;
  }
  
  /**
   * Removing a table that was never cached does nothing.
   */
  public void metaDataChanged(String tableName) {
    primaryKeyColumnsMap.remove(tableName);
  }
}
