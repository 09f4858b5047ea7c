package oracle.goldengate.datasource.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of one table: its name and its columns in table order. Equal when name and columns
 * are equal.
 */
public class TableMetaData {
  private final TableName tableName;
  private final List<ColumnMetaData> columns;
  private final List<ColumnMetaData> keyColumns = new ArrayList<>();
  private final Map<ColumnName, ColumnMetaData> byName = new HashMap<>();

  /**
   * @param tableName the table
   * @param columns the columns in table order (column i has index i)
   */
  public TableMetaData(TableName tableName, List<ColumnMetaData> columns) {
    this.tableName = tableName;
    this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    for (ColumnMetaData c : this.columns) {
      byName.putIfAbsent(c.getColumn(), c);
      if (c.isKeyColumn()) {
        keyColumns.add(c);
      }
    }
  }

  public TableName getTableName() {
    return tableName;
  }

  /** All columns in table order. */
  public List<ColumnMetaData> getColumnMetaData() {
    return columns;
  }

  /** Column by 0-based index; null when the index is out of range. */
  public ColumnMetaData getColumnMetaData(int index) {
    return index >= 0 && index < columns.size() ? columns.get(index) : null;
  }

  /** Column by name (case-insensitive); null when the table has no such column. */
  public ColumnMetaData getColumnMetaData(ColumnName name) {
    return byName.get(name);
  }

  /** Key columns, in table order. */
  public List<ColumnMetaData> getKeyColumns() {
    return Collections.unmodifiableList(keyColumns);
  }

  public int getNumColumns() {
    return columns.size();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TableMetaData)) {
      return false;
    }
    TableMetaData o = (TableMetaData) obj;
    return tableName.equals(o.tableName) && columns.equals(o.columns);
  }

  @Override
  public int hashCode() {
    return 31 * tableName.hashCode() + columns.hashCode();
  }

  /** Table name and column count, for logs. */
  @Override
  public String toString() {
    return tableName + " (" + columns.size() + " columns)";
  }
}
