package oracle.goldengate.datasource.meta;

import java.util.Locale;
import java.util.Objects;

/**
 * Metadata of one column: name, 0-based index in its table, data type, length and key flag.
 */
public class ColumnMetaData {
  private final ColumnName column;
  private final String originalColumnName;
  private final int index;
  private final String dataType;
  private final long columnLength;
  private final boolean keyColumn;

  /**
   * @param columnName name as in the source database
   * @param index 0-based position in the table
   * @param dataType data type as text, e.g. "VARCHAR2"
   * @param columnLength column width
   * @param keyColumn true for a primary-key column
   */
  public ColumnMetaData(String columnName, int index, String dataType, long columnLength, boolean keyColumn) {
    this.column = new ColumnName(columnName);
    this.originalColumnName = columnName;
    this.index = index;
    this.dataType = dataType;
    this.columnLength = columnLength;
    this.keyColumn = keyColumn;
  }

  public ColumnName getColumn() {
    return column;
  }

  /** Normalised (upper-case) name. */
  public String getColumnName() {
    return originalColumnName.toUpperCase(Locale.ROOT);
  }

  /** Name as in the source database. */
  public String getOriginalColumnName() {
    return originalColumnName;
  }

  public int getIndex() {
    return index;
  }

  public String getDataType() {
    return dataType;
  }

  public long getColumnLength() {
    return columnLength;
  }

  boolean isKeyColumn() {
    return keyColumn;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ColumnMetaData)) {
      return false;
    }
    ColumnMetaData o = (ColumnMetaData) obj;
    return originalColumnName.equals(o.originalColumnName) && index == o.index
        && Objects.equals(dataType, o.dataType) && columnLength == o.columnLength
        && keyColumn == o.keyColumn;
  }

  @Override
  public int hashCode() {
    return Objects.hash(originalColumnName, index, dataType, columnLength, keyColumn);
  }
}
