package oracle.goldengate.datasource.meta;

import java.util.Locale;

/**
 * Name of a table, parsed from "[[catalog.]schema.]table". The original text is kept; the
 * normalised names are upper case. Equality and order use the normalised full name, so
 * "gg.tcustmer" equals "GG.TCUSTMER". Absent parts are "" (never null).
 */
public class TableName implements Comparable<TableName> {
  private final String originalName;
  private final String originalCatalog;
  private final String originalSchema;
  private final String originalShort;
  private final String fullName;

  /**
   * @param name "table", "schema.table" or "catalog.schema.table" (any further dots stay in the
   *     table part)
   */
  public TableName(String name) {
    this.originalName = name;
    String[] parts = name.split("\\.", 3);
    if (parts.length == 3) {
      originalCatalog = parts[0];
      originalSchema = parts[1];
      originalShort = parts[2];
    } else if (parts.length == 2) {
      originalCatalog = "";
      originalSchema = parts[0];
      originalShort = parts[1];
    } else {
      originalCatalog = "";
      originalSchema = "";
      originalShort = parts[0];
    }
    this.fullName = name.toUpperCase(Locale.ROOT);
  }

  /** Fully-qualified name as given. */
  public String getOriginalName() {
    return originalName;
  }

  public String getOriginalCatalogName() {
    return originalCatalog;
  }

  public String getOriginalSchemaName() {
    return originalSchema;
  }

  public String getOriginalShortName() {
    return originalShort;
  }

  /** Normalised (upper-case) fully-qualified name. */
  public String getFullName() {
    return fullName;
  }

  public String getCatalogName() {
    return originalCatalog.toUpperCase(Locale.ROOT);
  }

  public String getSchemaName() {
    return originalSchema.toUpperCase(Locale.ROOT);
  }

  public String getShortName() {
    return originalShort.toUpperCase(Locale.ROOT);
  }

  public boolean hasSchemaName() {
    return !originalSchema.isEmpty();
  }

  @Override
  public int compareTo(TableName o) {
    return fullName.compareTo(o.fullName);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof TableName && fullName.equals(((TableName) obj).fullName);
  }

  @Override
  public int hashCode() {
    return fullName.hashCode();
  }

  /** The name as given. */
  @Override
  public String toString() {
    return originalName;
  }
}
