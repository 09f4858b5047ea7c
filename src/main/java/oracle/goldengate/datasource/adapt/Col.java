package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.meta.ColumnMetaData;

/**
 * <p>A column of an {@link Op}, together with its {@link ColumnMetaData}
 * when the table metadata is known. {@link #toString()} gives the column's
 * value.
 */
public class Col {

  private final DsColumn column;

  private final ColumnMetaData meta;

  private final int index;

  /**
   * @param column the column of the operation
   * @param meta the column's metadata; may be null
   * @param index position of the column in the operation (0-based)
   */
  Col(DsColumn column, ColumnMetaData meta, int index) {
    this.column = column;
    this.meta = meta;
    this.index = index;
  }

  /**
   * @return the column name from the metadata; null without metadata
   */
  public String getName() {
    return meta == null ? null : meta.getColumnName();
  }

  /**
   * @return the column's index (0-based)
   */
  public int getIndex() {
    return meta == null ? index : meta.getIndex();
  }

  /**
   * @return the column's data type from the metadata; null without metadata
   */
  public Object getDataType() {
    return meta == null ? null : meta.getDataType();
  }

  public boolean hasBefore() {
    return column.hasBeforeValue();
  }

  public boolean hasAfter() {
    return column.hasAfterValue();
  }

  /**
   * @return the before image; null if absent
   */
  public DsColumn getBefore() {
    return column.getBefore();
  }

  /**
   * @return the after image; null if absent
   */
  public DsColumn getAfter() {
    return column.getAfter();
  }

  public String getBeforeValue() {
    return column.getBeforeValue();
  }

  public String getAfterValue() {
    return column.getAfterValue();
  }

  /**
   * @return the after value, or the before value when there is no after image,
   *         as text ("NULL" for SQL NULL, "" when neither image was captured)
   */
  @Override
  public String toString() {
    return column.toString();
  }
}
