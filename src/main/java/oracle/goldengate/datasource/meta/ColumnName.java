package oracle.goldengate.datasource.meta;

import java.util.Locale;

/**
 * Name of a column. Equality and order ignore case (they use the upper-case name), so a
 * configured "custname" matches the column CUSTNAME.
 */
public class ColumnName implements Comparable<ColumnName> {
  private final String originalName;
  private final String name;

  public ColumnName(String name) {
    this.originalName = name;
    this.name = name.toUpperCase(Locale.ROOT);
  }

  @Override
  public int compareTo(ColumnName o) {
    return name.compareTo(o.name);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ColumnName && name.equals(((ColumnName) obj).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  /** The name as given. */
  @Override
  public String toString() {
    return originalName;
  }
}
