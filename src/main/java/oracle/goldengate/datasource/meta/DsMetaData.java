package oracle.goldengate.datasource.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Metadata of all tables known to the data source, by table name.
 */
public class DsMetaData {
  private final Map<TableName, TableMetaData> tables = new LinkedHashMap<>();

  public DsMetaData() {
  }

  /** Adds a table, or replaces the metadata of a table with the same name. */
  public void setTableMetaData(TableMetaData tableMetaData) {
    tables.put(tableMetaData.getTableName(), tableMetaData);
  }

  /** Null if the table is unknown. */
  public TableMetaData getTableMetaData(TableName tableName) {
    return tables.get(tableName);
  }

  /** Sorted distinct schema names (original case) of the known tables; tables without schema add none. */
  public List<String> getSchemaNames() {
    TreeSet<String> names = new TreeSet<>();
    for (TableName t : tables.keySet()) {
      if (t.hasSchemaName()) {
        names.add(t.getOriginalSchemaName());
      }
    }
    return new ArrayList<>(names);
  }

  @Override
  public String toString() {
    return "DsMetaData" + tables.values();
  }
}
