package oracle.goldengate.datasource;

import java.util.List;

/**
 * The after images of all columns of an operation (null for a column without one). Two records
 * are equal when their values are.
 */
public class DsRecord {
  private final List<DsColumn> values;

  DsRecord(List<DsColumn> values) {
    this.values = values;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof DsRecord && values.equals(((DsRecord) obj).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }
}
